/*
 * Stand-in for the TeldaVel Server, which can't be had here: it speaks the XDBC wire protocol of
 * DESIGN.md and hands each query to Saxon-HE. It takes any user and password, holds no documents
 * and makes no updates: commit and rollback are only acknowledged, and it reports itself read-only.
 * The locale, autocommit, isolation and read-only mode sent with a query are read and not used.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;

/**
 * A TeldaVel Server stand-in listening on one port, a thread per connection.
 */
public class TeldaVelServer {
	// Request operations.
	static final int EVAL = 1, FETCH = 2, CLOSE_CURSOR = 3, COMMIT = 4, ROLLBACK = 5, STATUS = 6, CLOSE = 7;

	// Item types in the order they are tried, each with its XDBC type code: subtypes come first.
	private static final ItemType[] TYPES = {ItemType.INTEGER, ItemType.DECIMAL, ItemType.DOUBLE,
		ItemType.FLOAT, ItemType.DAY_TIME_DURATION, ItemType.YEAR_MONTH_DURATION, ItemType.DURATION,
		ItemType.ANY_URI, ItemType.BASE64_BINARY, ItemType.BOOLEAN, ItemType.DATE_TIME, ItemType.DATE,
		ItemType.TIME, ItemType.G_DAY, ItemType.G_MONTH_DAY, ItemType.G_MONTH, ItemType.G_YEAR_MONTH,
		ItemType.G_YEAR, ItemType.HEX_BINARY, ItemType.QNAME, ItemType.STRING, ItemType.UNTYPED_ATOMIC};
	private static final int[] CODES = {0x06, 0x05, 0x07, 0x0b, 0x09, 0x0a, 0x08, 0x00, 0x01, 0x02,
		0x04, 0x03, 0x15, 0x0c, 0x0e, 0x0d, 0x10, 0x0f, 0x11, 0x13, 0x14, 0x14};

	private final Processor processor = new Processor(false);
	private final ServerSocket listener;
	private final Thread acceptor;
	// Open connections and cursors of the whole server.
	private final AtomicInteger connections = new AtomicInteger();
	private final AtomicInteger cursors = new AtomicInteger();

	/**
	 * Listens on the given port (0 for any free one) and starts accepting connections.
	 */
	public TeldaVelServer(int port) throws IOException {
		listener = new ServerSocket(port);
		acceptor = new Thread(this::accept);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Returns the port the server listens on.
	 */
	public int getPort() {
		return listener.getLocalPort();
	}

	/**
	 * Starts the server on the port given as the first argument and serves until stopped.
	 */
	public static void main(String[] args) throws Exception {
		TeldaVelServer server = new TeldaVelServer(Integer.parseInt(args[0]));
		System.out.println("TeldaVel Server stand-in listening on port " + server.getPort());
		server.acceptor.join();
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = listener.accept();
				Thread t = new Thread(() -> new Session(socket).run());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) {
				return;
			}
		}
	}

	// A cursor: the items of an evaluated query still to be sent.
	private static class Cursor {
		XdmSequenceIterator<XdmItem> items;
		int timeout;
		boolean more;
	}

	// One client connection.
	private class Session {
		private final Socket socket;
		private final Map<Integer, Cursor> open = new HashMap<>();
		private final List<String> warnings = new ArrayList<>();
		private DataInputStream in;
		private DataOutputStream out;
		private String user;
		private int nextCursor = 1;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			connections.incrementAndGet();
			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				user = readStr(in);
				readStr(in);
				reply(p -> {
					p.writeInt(1);
					p.writeInt(0);
				});
				int op;
				while ((op = in.readInt()) != CLOSE) {
					request(op);
				}
			}
			catch (IOException e) {
				// The client went away.
			}
			finally {
				connections.decrementAndGet();
				cursors.addAndGet(-open.size());
				try {
					socket.close();
				}
				catch (IOException e) {
					// Already closed.
				}
			}
		}

		// Reads one request's fields, then answers it.
		private void request(int op) throws IOException {
			switch (op) {
				case EVAL:
					String query = readStr(in);
					String[][] vars = new String[in.readInt()][];
					for (int i = 0; i < vars.length; i++) {
						vars[i] = new String[] {readStr(in), readStr(in), readStr(in), readStr(in)};
					}
					int timeout = in.readInt();
					int count = in.readInt();
					readStr(in);
					String zone = readStr(in);
					in.readBoolean();
					in.readInt();
					in.readBoolean();
					reply(p -> eval(query, vars, timeout, count, zone, p));
					break;
				case FETCH:
					int id = in.readInt();
					int n = in.readInt();
					reply(p -> batch(id, cursor(id), n, p));
					break;
				case CLOSE_CURSOR:
					int closed = in.readInt();
					reply(p -> {
						cursor(closed);
						drop(closed);
					});
					break;
				case COMMIT:
				case ROLLBACK:
					reply(p -> { });
					break;
				case STATUS:
					reply(p -> {
						writeStr(p, user);
						p.writeInt(connections.get());
						p.writeInt(cursors.get());
						p.writeBoolean(true);
					});
					break;
				default:
					throw new IOException("Unknown operation " + op);
			}
		}

		// Compiles and evaluates a query, keeps its items as a cursor and writes the first batch.
		private void eval(String query, String[][] vars, int timeout, int count, String zone,
				DataOutputStream p) throws Exception {
			// Warnings are collected for the reply; errors are thrown.
			ErrorReporter reporter = e -> {
				if (e.isWarning()) {
					warnings.add(e.getMessage());
				}
			};
			XQueryCompiler compiler = processor.newXQueryCompiler();
			compiler.setErrorReporter(reporter);
			XQueryEvaluator evaluator = compiler.compile(query).load();
			evaluator.setErrorReporter(reporter);
			ItemTypeFactory types = new ItemTypeFactory(processor);
			for (String[] v : vars) {
				QName name = new QName(v[0] == null ? "" : v[0], v[1]);
				if (v[2] == null) {
					evaluator.setExternalVariable(name, XdmEmptySequence.getInstance());
				}
				else if (v[2].equals("xs:QName")) {
					evaluator.setExternalVariable(name, new XdmAtomicValue(QName.fromEQName(v[3])));
				}
				else {
					ItemType type = types.getAtomicType(new QName(NamespaceConstant.SCHEMA, v[2].substring(3)));
					evaluator.setExternalVariable(name, new XdmAtomicValue(v[3], type));
				}
			}
			evaluator.getUnderlyingQueryContext().setCurrentDateTime(
				DateTimeValue.fromZonedDateTime(ZonedDateTime.now(ZoneId.of(zone))));
			Cursor cursor = new Cursor();
			cursor.timeout = timeout;
			int id = nextCursor++;
			p.writeInt(id);
			timed(timeout, () -> {
				cursor.items = evaluator.iterator();
				return null;
			});
			open.put(id, cursor);
			cursors.incrementAndGet();
			batch(id, cursor, count, p);
		}

		// Writes up to count items of a cursor and whether more follow; drops it when none do.
		private void batch(int id, Cursor cursor, int count, DataOutputStream p) throws Exception {
			List<XdmItem> items;
			try {
				items = timed(cursor.timeout, () -> {
					List<XdmItem> list = new ArrayList<>();
					while (list.size() < count && cursor.items.hasNext()) {
						list.add(cursor.items.next());
					}
					cursor.more = cursor.items.hasNext();
					return list;
				});
			}
			catch (Exception e) {
				// A failed or timed-out cursor is dropped.
				drop(id);
				throw e;
			}
			p.writeInt(items.size());
			for (XdmItem item : items) {
				int code = 0x14;
				String text;
				if (item instanceof XdmNode) {
					boolean isText = ((XdmNode) item).getNodeKind() == XdmNodeKind.TEXT;
					code = isText ? 0x16 : 0x12;
					text = isText ? item.getStringValue() : item.toString();
				}
				else {
					for (int i = 0; i < TYPES.length; i++) {
						if (TYPES[i].matches(item)) {
							code = CODES[i];
							break;
						}
					}
					text = item.isAtomicValue() ? item.getStringValue() : item.toString();
				}
				p.writeInt(code);
				writeStr(p, text);
			}
			p.writeBoolean(cursor.more);
			if (!cursor.more) {
				drop(id);
			}
		}

		private Cursor cursor(int id) throws IOException {
			Cursor cursor = open.get(id);
			if (cursor == null) {
				throw new IOException("No cursor " + id);
			}
			return cursor;
		}

		private void drop(int id) {
			if (open.remove(id) != null) {
				cursors.decrementAndGet();
			}
		}

		// Writes an ok reply with the payload the body writes, or an error reply when it throws.
		private void reply(Payload body) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			Exception error = null;
			warnings.clear();
			try {
				body.write(new DataOutputStream(buffer));
			}
			catch (Exception e) {
				error = e;
			}
			out.writeInt(error == null ? 0 : 1);
			out.writeInt(warnings.size());
			for (String w : warnings) {
				writeStr(out, w);
			}
			if (error == null) {
				buffer.writeTo(out);
			}
			else {
				writeError(error);
			}
			out.flush();
		}

		// Writes the error block for an exception, taking code, data and place from Saxon's error.
		private void writeError(Exception e) throws IOException {
			Throwable t = e;
			while (t != null && !(t instanceof XPathException)) {
				t = t.getCause();
			}
			XPathException x = (XPathException) t;
			String message = x == null ? e.getMessage() : x.getMessage();
			writeStr(out, x == null || x.getErrorCodeQName() == null ? e.getClass().getSimpleName()
				: x.getErrorCodeQName().getLocalPart());
			writeStr(out, message);
			writeStr(out, message);
			out.writeBoolean(false);
			writeStr(out, null);
			List<String> data = new ArrayList<>();
			if (x != null && x.getErrorObject() != null) {
				SequenceIterator it = x.getErrorObject().iterate();
				for (Item item; (item = it.next()) != null; ) {
					data.add(item.getStringValue());
				}
			}
			out.writeInt(data.size());
			for (String d : data) {
				writeStr(out, d);
			}
			Location where = x == null ? null : x.getLocator();
			out.writeInt(1);
			writeStr(out, where == null ? null : where.getSystemId());
			out.writeInt(where == null ? 0 : where.getLineNumber());
			writeStr(out, null);
			out.writeInt(-1);
			writeStr(out, null);
			out.writeInt(0);
		}
	}

	// Writes a reply's payload.
	private interface Payload {
		void write(DataOutputStream p) throws Exception;
	}

	// Runs work within a limit of the given seconds, 0 for none.
	private static <T> T timed(int seconds, Callable<T> work) throws Exception {
		if (seconds == 0) {
			return work.call();
		}
		FutureTask<T> task = new FutureTask<>(work);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		try {
			return task.get(seconds, TimeUnit.SECONDS);
		}
		catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
		catch (TimeoutException e) {
			t.interrupt();
			throw new TimeoutException("The query ran past its time limit of " + seconds + " seconds.");
		}
	}

	static String readStr(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static void writeStr(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}
}
