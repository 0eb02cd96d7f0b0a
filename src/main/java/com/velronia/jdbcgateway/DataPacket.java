package com.velronia.jdbcgateway;

import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Base class of every request and response packet.
 *
 * Wire layout (big-endian):
 *   identifier (4), sessionIDOrStatus (8), element count (4), then per element: length (4) + bytes
 *
 * A streamed reply is this packet as a header with status 10001, followed by the warning (as an
 * element), the column count (4), the column labels when asked for, then each row as a flag 1 (4)
 * and its values (as elements), and a flag 0 (4) as the end mark.
 * A null travels as the text $ITS_A_NULL$.
 * </pre>
 */
public abstract class DataPacket {

	private static final String NULL_MARKER = "$ITS_A_NULL$";

	protected int uniqueIdentifier;

	/** The session id in a request, the status in a reply */
	protected long sessionIDOrStatus;

	protected List<byte[]> elements = new ArrayList<byte[]>();

	/** The socket stays open for the next packet */
	protected boolean multiRequest = false;

	/** The reply is written by handleResultset instead of handle */
	protected boolean largeDataIsReturned = false;

	public DataPacket(int uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public abstract String getPacketName();

	public abstract DataPacket handle();

	public abstract long handleResultset(BufferedOutputStream out);

	public boolean logEntryExit() {
		return true;
	}

	public int getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public List<byte[]> getElements() {
		return elements;
	}

	public void addElement(byte[] element) {
		elements.add(element);
	}

	public void addElement(String element) {
		addElement(utf8(element));
	}

	public void addElement(int element) {
		addElement(String.valueOf(element));
	}

	public void addElement(long element) {
		addElement(String.valueOf(element));
	}

	/**
	 * Returns null for the null marker and for a missing index
	 */
	public String getElementAsString(int index) {
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		String value = new String(elements.get(index), StandardCharsets.UTF_8);
		return value.equals(NULL_MARKER) ? null : value;
	}

	/**
	 * Returns Integer.MIN_VALUE where there is no number
	 */
	public int getElementAsInt(int index) {
		long value = getElementAsLong(index);
		return (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) ? Integer.MIN_VALUE : (int) value;
	}

	/**
	 * Returns Long.MIN_VALUE where there is no number
	 */
	public long getElementAsLong(int index) {
		String value = getElementAsString(index);
		if (value == null) {
			return Long.MIN_VALUE;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static int bytesToInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	/**
	 * Reads exactly length bytes; throws EOFException when the stream ends first
	 */
	public static byte[] readBytesFromStream(int length, InputStream in) throws IOException {
		byte[] bytes = in.readNBytes(length);
		if (bytes.length < length) {
			throw new EOFException("Expected " + length + " bytes, the stream ended after " + bytes.length);
		}
		return bytes;
	}

	/**
	 * Reads one packet and no more, and builds its handler. Returns null when the stream ends or
	 * does not hold a packet.
	 */
	public static DataPacket readFromStream(InputStream in) throws IOException {
		try {
			DataInputStream din = new DataInputStream(in);
			int identifier = din.readInt();
			long sessionIDOrStatus = din.readLong();
			int count = din.readInt();
			if (count < 0) {
				return null;
			}
			DataPacket packet = new PacketHandlerFactory().createHandler(identifier);
			packet.sessionIDOrStatus = sessionIDOrStatus;
			for (int i = 0; i < count; i++) {
				int length = din.readInt();
				if (length < 0) {
					return null;
				}
				packet.elements.add(readBytesFromStream(length, in));
			}
			return packet;
		} catch (EOFException e) {
			return null;
		}
	}

	private void writePacket(OutputStream out, long status) throws IOException {
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out));
		dout.writeInt(uniqueIdentifier);
		dout.writeLong(status);
		dout.writeInt(elements.size());
		for (byte[] element : elements) {
			writeElement(dout, element);
		}
		dout.flush();
	}

	private static void writeElement(DataOutputStream dout, byte[] element) throws IOException {
		dout.writeInt(element.length);
		dout.write(element);
	}

	public void writeToStream(OutputStream out) throws IOException {
		writePacket(out, sessionIDOrStatus);
	}

	/**
	 * Writes this packet with the given status, leaving sessionIDOrStatus as it is
	 */
	public void writeHeaderToStream(BufferedOutputStream out, long status) {
		try {
			writePacket(out, status);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to write the header of " + getPacketName() + ". " + e.getMessage());
		}
	}

	public long writeResultsetToStream(ResultSet rs, BufferedOutputStream out, boolean sendColumnLabels,
			int firstRow, String warning) throws SQLException, IOException {
		return writeResultsetToStream(rs, out, sendColumnLabels, firstRow, warning, 0, 0L);
	}

	/**
	 * Streams the header, then at most maxRows rows (all when maxRows is not positive) numbered
	 * from firstRow + rowsWrittenSoFar.
	 * @return the rows written
	 */
	public long writeResultsetToStream(ResultSet rs, BufferedOutputStream out, boolean sendColumnLabels,
			int firstRow, String warning, int maxRows, long rowsWrittenSoFar) throws SQLException, IOException {
		writeHeaderToStream(out, ResponseStatus.SUCCESS);
		DataOutputStream dout = new DataOutputStream(out);
		ResultSetMetaData meta = rs.getMetaData();
		int columns = meta.getColumnCount();
		writeElement(dout, utf8(warning));
		dout.writeInt(columns);
		if (sendColumnLabels) {
			for (int col = 1; col <= columns; col++) {
				writeElement(dout, utf8(meta.getColumnLabel(col)));
			}
		}

		long written = 0;
		while ((maxRows <= 0 || written < maxRows) && rs.next()) {
			long row = firstRow + rowsWrittenSoFar + written;
			dout.writeInt(1);
			for (int col = 1; col <= columns; col++) {
				if (isBinary(meta.getColumnType(col))) {
					byte[] value = rs.getBytes(col);
					writeElement(dout, value == null ? utf8(null) : value);
				} else {
					writeElement(dout, utf8(cleanupData(col, row, rs.getString(col))));
				}
			}
			written++;
		}
		dout.writeInt(0);
		dout.flush();
		return written;
	}

	private static boolean isBinary(int sqlType) {
		return sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
				|| sqlType == Types.BLOB;
	}

	private static byte[] utf8(String value) {
		return (value == null ? NULL_MARKER : value).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gives the text sent for a value; columns and rows are counted from 1
	 */
	protected String cleanupData(int column, long row, String value) {
		return value == null ? NULL_MARKER : value;
	}

	/**
	 * The client's side of writeResultsetToStream: reads what follows the header. The column
	 * labels, when sent, come first in the list. A column flagged in binaryColumns (counted from
	 * 0) is turned into a String byte for byte.
	 */
	public List<String[]> readResultsetFromStream(InputStream in, boolean columnLabelsSent, short[] binaryColumns)
			throws IOException {
		DataInputStream din = new DataInputStream(in);
		readValue(din, false); // the warning
		int columns = din.readInt();
		List<String[]> rows = new ArrayList<String[]>();
		if (columnLabelsSent) {
			String[] labels = new String[columns];
			for (int col = 0; col < columns; col++) {
				labels[col] = readValue(din, false);
			}
			rows.add(labels);
		}
		while (din.readInt() == 1) {
			String[] row = new String[columns];
			for (int col = 0; col < columns; col++) {
				row[col] = readValue(din, binaryColumns != null && col < binaryColumns.length && binaryColumns[col] != 0);
			}
			rows.add(row);
		}
		return rows;
	}

	private static String readValue(DataInputStream din, boolean binary) throws IOException {
		byte[] bytes = readBytesFromStream(din.readInt(), din);
		String value = new String(bytes, binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		return value.equals(NULL_MARKER) ? null : value;
	}
}
