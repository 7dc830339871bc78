/*
 * Connects to the server at the host and port given as the two arguments, binds an external
 * variable, runs one query and prints each result item's type code and text, tab-separated, then
 * closes the statement before the connection.
 */
import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCXName;

/**
 * Connects to a TeldaVel Server, binds an external variable, runs a query and prints each item
 * with its type code. Arguments: host and port.
 */
public class Example {

	/**
	 * Runs the example.
	 */
	public static void main(String[] args) throws Exception {
		XDBCConnectionFactory factory = XDBCConnectionFactory.newInstance();
		factory.setHost(args[0]);
		factory.setPort(Integer.parseInt(args[1]));
		XDBCConnection connection = factory.newXDBCConnection();
		XDBCStatement statement = connection.createStatement();
		// Binds $n to 3, so the query's range yields 1, 2 and 3 before its other items.
		statement.setInteger(new XDBCXName("n"), 3);
		XDBCResultSequence items = statement.executeQuery(
			"declare variable $n as xs:integer external; (1 to $n, 'three', <n>{$n}</n>, xs:date('2026-12-14'))");
		while (items.hasNext()) {
			Object item = items.next();
			System.out.println(items.getItemType() + "\t" + item);
		}
		statement.close();
		connection.close();
	}
}
