/*
 * Walks a query's results batch by batch. The constructor reads the first batch from the reply the
 * statement has just received. Once the batch at hand is used up and the server reported more,
 * hasNext sends FETCH for the next one. position indexes the current item in batch and current
 * holds it, so typed getters read that item while next and hasNext move only forward. The shared
 * stream is always read under the connection's monitor. The typed getters such as getAnyURI throw
 * XDBCRuntimeException on a type mismatch, while the text-converting getters throw XDBCException.
 */
package com.teldavel.xdmp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCRuntimeException;
import com.teldavel.xdbc.XDBCSchemaTypes;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdbc.XDBCXQueryRuntimeException;

/**
 * The items of a query, fetched from the server's cursor in batches.
 * 
 */
public class XDMPResultSequence implements XDBCResultSequence {
	private final XDMPStatement statement;
	private final XDMPConnection connection;
	/**
	 * Server-side cursor id, sent with FETCH and CLOSE_CURSOR.
	 */
	private final int cursor;
	/**
	 * Item count asked for per FETCH; a change affects only later fetches.
	 */
	private int bufferSize;
	// The batch at hand and the index in it of the current item.
	private List<XDMPItem> batch = new ArrayList<XDMPItem>();
	/**
	 * -1 means no item of this batch has been taken yet, so position + 1 is always the index of
	 * the next item.
	 */
	private int position = -1;
	// True while the server holds more items of the cursor.
	private boolean more;
	/**
	 * Keeps the last item returned even after a fetch replaces batch, so typed getters still work
	 * across batches.
	 */
	private XDMPItem current = null;
	private boolean closed = false;

	/**
	 * Creates the result sequence of a cursor and reads its first batch from the reply at hand.
	 */
	XDMPResultSequence(XDMPStatement statement, XDMPConnection connection, int cursor,
					   int bufferSize) throws XDBCException {
		this.statement = statement;
		this.connection = connection;
		this.cursor = cursor;
		this.bufferSize = bufferSize;
		// Reads the stream without a send of its own, so the caller must have sent the query,
		// received its reply header and still hold the connection's lock.
		readBatch(connection.in);
	}

	// Reads a batch and replaces the one at hand with it.
	private void readBatch(DataInputStream in) throws XDBCException {
		List<XDMPItem> items = new ArrayList<XDMPItem>();
		try {
			// Each item is a type code, a byte count and that many bytes; a batch count of zero or
			// less gives an empty list.
			for (int n = in.readInt(); n > 0; n--) {
				int type = in.readInt();
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				// Each item takes the connection's time zone and locale as they stand at this
				// moment.
				items.add(new XDMPItem(type, value, connection.getTimeZone(), connection.getLocale()));
			}
			// The trailing flag says whether the server's cursor still holds items after this
			// batch.
			more = in.readBoolean();
		}
		catch (IOException e) {
			throw new XDBCException("Communication with the server failed.", e);
		}
		// Assigned only after a full read, so a failed read leaves the previous batch and position
		// as they were.
		batch = items;
		position = -1;
	}

	/**
	 * Closes the result sequence, releasing the server's cursor.
	 */
	public void close() throws XDBCException {
		// When more is false the server holds nothing for this cursor, so no request is sent;
		// repeated closes send at most once.
		if (!closed && more) {
			connection.send(statement, XDMPConnection.CLOSE_CURSOR, cursor);
		}
		closed = true;
	}

	/**
	 * Returns the Statement that produced this result sequence.
	 */
	public XDBCStatement getStatement() throws XDBCException {
		return statement;
	}

	/**
	 * Returns the concurrency of this result sequence.
	 */
	public int getResultSequenceConcurrency() throws XDBCException {
		return XDBC_CONCUR_READ_ONLY;
	}

	/**
	 * Returns the type of the current item, before the first next that of the first item, -1 when
	 * there is none.
	 */
	public int getItemType() {
		if (current != null) {
			return current.type;
		}
		// Before the first next this peeks at batch entry 0; afterwards it is the type of the item
		// next last returned, as in the example's loop.
		return batch.isEmpty() ? -1 : batch.get(0).type;
	}

	/**
	 * Returns the type of the item after the current one, -1 at the end.
	 */
	public int getNextType() throws XDBCException {
		// hasNext may fetch a new batch first, leaving position at -1, so position + 1 is then
		// index 0 of that batch.
		return hasNext() ? batch.get(position + 1).type : -1;
	}

	/**
	 * Moves to the next item and returns it.
	 */
	public Object next() throws XDBCException {
		if (!hasNext()) {
			throw new XDBCException("No more items in the result sequence.");
		}
		current = batch.get(++position);
		return current;
	}

	/**
	 * Returns true when another item follows, fetching the next batch when this one is used up.
	 */
	public boolean hasNext() throws XDBCException {
		// Fetches only when the next index is past the batch, the server reported more and the
		// sequence is open; a closed sequence still yields the rest of its batch.
		if (position + 1 >= batch.size() && more && !closed) {
			// The lock covers send and readBatch, since readBatch reads the payload that send
			// leaves unread.
			synchronized (connection) {
				// The server drops the cursor when the fetch fails; a reply sets more again.
				more = false;
				// If the reply brings an empty batch but sets more, this call returns false and
				// the next hasNext fetches again.
				readBatch(connection.send(statement, XDMPConnection.FETCH, cursor, bufferSize));
			}
		}
		return position + 1 < batch.size();
	}

	/**
	 * Returns an Iterator over the items, throwing XDBCRuntimeException where next would throw
	 * XDBCException.
	 */
	public Iterator iterator() {
		// Every iterator shares this sequence's position, so two iterators, or one and direct next
		// calls, advance over the same items.
		return new Iterator() {
			public boolean hasNext() {
				try {
					return XDMPResultSequence.this.hasNext();
				}
				catch (XDBCException e) {
					throw unchecked(e);
				}
			}

			public Object next() {
				try {
					return XDMPResultSequence.this.next();
				}
				catch (XDBCException e) {
					throw unchecked(e);
				}
			}
		};
	}

	// Wraps an exception for the iterator.
	private static XDBCRuntimeException unchecked(XDBCException e) {
		// A query error keeps its details as XDBCXQueryRuntimeException; any other failure becomes
		// a plain XDBCRuntimeException.
		if (e instanceof XDBCXQueryException) {
			return new XDBCXQueryRuntimeException((XDBCXQueryException)e);
		}
		return new XDBCRuntimeException(e);
	}

	/**
	 * Sets the number of items fetched at one time.
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Gets the current buffer size.
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Returns the statement's first warning.
	 */
	public XDBCWarning getWarnings() throws XDBCException {
		// Warnings live on the statement, where send chains those of FETCH and CLOSE_CURSOR
		// replies.
		return statement.getWarnings();
	}

	/**
	 * Clears the statement's warnings.
	 */
	public void clearWarnings() throws XDBCException {
		statement.clearWarnings();
	}

	/**
	 * Returns true if the query result has been closed.
	 */
	public boolean isClosed() throws XDBCException {
		return closed;
	}

	// Returns the current item when it has the given type.
	private XDMPItem item(int type) {
		// Throws unchecked when there is no current item or its type code differs; otherwise it
		// returns the item itself, seen through the interface asked for.
		if (current == null || current.type != type) {
			throw new XDBCRuntimeException("The current item is not of type " + type + ".");
		}
		return current;
	}

	// Returns the current item.
	private XDMPItem current() throws XDBCException {
		// current is null before the first next, so the conversion getters fail with XDBCException
		// until then.
		if (current == null) {
			throw new XDBCException("No current item.");
		}
		return current;
	}

	// Returns the current item's text.
	private String text() throws XDBCException {
		return current().toString();
	}

	/**
	 * Retrieves the current item as a AnyURI value.
	 */
	public XDBCSchemaTypes.AnyURI getAnyURI() {
		return item(XDBC_AnyURI);
	}

	/**
	 * Retrieves the current item as a Base64Binary value.
	 */
	public XDBCSchemaTypes.Base64Binary getBase64Binary() {
		return item(XDBC_Base64Binary);
	}

	/**
	 * Retrieves the current item as a Boolean value.
	 */
	public XDBCSchemaTypes.Boolean getBoolean() {
		return item(XDBC_Boolean);
	}

	/**
	 * Retrieves the current item as a Date value.
	 */
	public XDBCSchemaTypes.Date getDate() {
		return item(XDBC_Date);
	}

	/**
	 * Retrieves the current item as a DateTime value.
	 */
	public XDBCSchemaTypes.DateTime getDateTime() {
		return item(XDBC_DateTime);
	}

	/**
	 * Retrieves the current item as a Decimal value.
	 */
	public XDBCSchemaTypes.Decimal getDecimal() {
		return item(XDBC_Decimal);
	}

	/**
	 * Retrieves the current item as an Integer value.
	 */
	public XDBCSchemaTypes.Integer getInteger() {
		return item(XDBC_Integer);
	}

	/**
	 * Retrieves the current item as a Double value.
	 */
	public XDBCSchemaTypes.Double getDouble() {
		return item(XDBC_Double);
	}

	/**
	 * Retrieves the current item as a Duration value.
	 */
	public XDBCSchemaTypes.Duration getDuration() {
		return item(XDBC_Duration);
	}

	/**
	 * Retrieves the current item as a DayTimeDuration value.
	 */
	public XDBCSchemaTypes.DayTimeDuration getDayTimeDuration() {
		return item(XDBC_DayTimeDuration);
	}

	/**
	 * Retrieves the current item as a YearMonthDuration value.
	 */
	public XDBCSchemaTypes.YearMonthDuration getYearMonthDuration() {
		return item(XDBC_YearMonthDuration);
	}

	/**
	 * Retrieves the current item as a Float value.
	 */
	public XDBCSchemaTypes.Float getFloat() {
		return item(XDBC_Float);
	}

	/**
	 * Retrieves the current item as a GDay value.
	 */
	public XDBCSchemaTypes.GDay getGDay() {
		return item(XDBC_GDay);
	}

	/**
	 * Retrieves the current item as a GMonth value.
	 */
	public XDBCSchemaTypes.GMonth getGMonth() {
		return item(XDBC_GMonth);
	}

	/**
	 * Retrieves the current item as a GMonthDay value.
	 */
	public XDBCSchemaTypes.GMonthDay getGMonthDay() {
		return item(XDBC_GMonthDay);
	}

	/**
	 * Retrieves the current item as a GYear value.
	 */
	public XDBCSchemaTypes.GYear getGYear() {
		return item(XDBC_GYear);
	}

	/**
	 * Retrieves the current item as a GYearMonth value.
	 */
	public XDBCSchemaTypes.GYearMonth getGYearMonth() {
		return item(XDBC_GYearMonth);
	}

	/**
	 * Retrieves the current item as a HexBinary value.
	 */
	public XDBCSchemaTypes.HexBinary getHexBinary() {
		return item(XDBC_HexBinary);
	}

	/**
	 * Retrieves the current item as a Node value.
	 */
	public XDBCSchemaTypes.Node getNode() {
		return item(XDBC_Node);
	}

	/**
	 * Retrieves the current item as a QName value.
	 */
	public XDBCSchemaTypes.QName getQName() {
		return item(XDBC_QName);
	}

	/**
	 * Retrieves the current item as a String value.
	 */
	public XDBCSchemaTypes.String getString() {
		return item(XDBC_String);
	}

	/**
	 * Retrieves the current item as a Time value.
	 */
	public XDBCSchemaTypes.Time getTime() {
		return item(XDBC_Time);
	}

	/**
	 * Retrieves the current item as a Binary value.
	 */
	public XDBCSchemaTypes.Binary getBinary() {
		return item(XDBC_Binary);
	}

	/**
	 * Retrieves the current item as a Text value.
	 */
	public XDBCSchemaTypes.Text getText() {
		return item(XDBC_Text);
	}

	/**
	 * Returns the value of the current item as a float.
	 */
	public float get_float() throws XDBCException {
		try {
			// Parse failures become XDBCException; INF is handled as in XDMPItem, so -INF gives
			// negative infinity.
			return XDMPItem.parseFloat(text());
		}
		catch (NumberFormatException e) {
			throw new XDBCException("The current item is not a float.", e);
		}
	}

	/**
	 * Returns the value of the current item as a double.
	 */
	public double get_double() throws XDBCException {
		try {
			return XDMPItem.parseDouble(text());
		}
		catch (NumberFormatException e) {
			throw new XDBCException("The current item is not a double.", e);
		}
	}

	/**
	 * Returns the value of the current item as an int.
	 */
	public int get_int() throws XDBCException {
		try {
			// Unlike getInteger, no type code is checked: any item whose text parses works, e.g. a
			// string item 42 gives 42.
			return Integer.parseInt(text());
		}
		catch (NumberFormatException e) {
			throw new XDBCException("The current item is not an int.", e);
		}
	}

	/**
	 * Returns the value of the current item as a long.
	 */
	public long get_long() throws XDBCException {
		try {
			return Long.parseLong(text());
		}
		catch (NumberFormatException e) {
			throw new XDBCException("The current item is not a long.", e);
		}
	}

	/**
	 * Returns the value of the current item as a boolean.
	 */
	public boolean get_boolean() throws XDBCException {
		// Accepts the four lexical forms of a boolean; as_boolean then maps true and 1 to true and
		// the others to false. text() has already thrown if there is no current item, so current
		// is set.
		if (!text().matches("true|false|1|0")) {
			throw new XDBCException("The current item is not a boolean.");
		}
		return current.as_boolean();
	}

	/**
	 * Returns the value of the current item as a Date.
	 */
	public Date get_Date() throws XDBCException {
		try {
			// asDate throws IllegalArgumentException for text that is no date form, turned into
			// XDBCException here.
			return current().asDate();
		}
		catch (IllegalArgumentException e) {
			throw new XDBCException("The current item is not a date.", e);
		}
	}

	/**
	 * Returns the value of the current item as a BigDecimal.
	 */
	public BigDecimal get_Decimal() throws XDBCException {
		try {
			return new BigDecimal(text());
		}
		catch (NumberFormatException e) {
			throw new XDBCException("The current item is not a decimal.", e);
		}
	}

	/**
	 * Returns the value of the current item as a String.
	 */
	public String get_String() throws XDBCException {
		return text();
	}

	/**
	 * Returns the bytes of the current item as an InputStream.
	 */
	public InputStream getInputStream() throws XDBCException {
		return current().asInputStream();
	}

	/**
	 * Returns the text of the current item as a Reader.
	 */
	public BufferedReader getReader() throws XDBCException {
		// Built from the decoded text, so a binary item comes through as its bytes read as UTF-8
		// characters.
		return new BufferedReader(new StringReader(text()));
	}

	/**
	 * Moves to the next item and returns it as a Reader.
	 */
	public BufferedReader nextReader() throws XDBCException {
		// Throws at the end of the sequence before any reader is made.
		next();
		return getReader();
	}

	/**
	 * Moves to the next item and returns it as an InputStream.
	 */
	public InputStream nextInputStream() throws XDBCException {
		next();
		return getInputStream();
	}
}
