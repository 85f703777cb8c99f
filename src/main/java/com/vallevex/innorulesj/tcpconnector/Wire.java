package com.vallevex.innorulesj.tcpconnector;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.ResultSetMetaData;
import com.vallevex.rulesclient.RulesException;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * The parts of the connectors' wire formats (README.md, "The connectors' wire formats"): values,
 * answers and result sets on the project's data streams.
 */
public final class Wire {

	/** The protocol version of the tcp-connector that its default client speaks. */
	public static final int VERSION = 0x0100;

	/** Requests of the tcp-connector. */
	public static final int OP_PING = 0, OP_EXECUTE = 1, OP_LIST_RULES = 2, OP_LIST_RETURNS = 3, OP_LIST_VERSIONS = 4,
			OP_LIST_USED_ITEMS = 5;

	/** Answers: a result set, the server asking for an input item, an error. */
	public static final int RESULT = 0, ASK = 1, ERROR = 2;

	private static final int NULL = 0, NUMBER = 1, STRING = 2, BOOLEAN = 3, NUMBERS = 4, STRINGS = 5, BOOLEANS = 6;

	private Wire() {
	}

	/**
	 * Writes a tag and the value: a number as a double, a string, a boolean, or an array of them
	 * (arrays of numbers as double[]); anything else as its text.
	 */
	public static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(NULL);
		} else if (v instanceof Number) {
			out.writeByte(NUMBER);
			out.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean(((Boolean) v).booleanValue());
		} else if (v.getClass().isArray()) {
			Class<?> type = v.getClass().getComponentType();
			int n = Array.getLength(v);
			boolean numbers = Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class && type != char.class;
			out.writeByte(type == boolean.class ? BOOLEANS : numbers ? NUMBERS : STRINGS);
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				Object e = Array.get(v, i);
				if (type == boolean.class) out.writeBoolean(((Boolean) e).booleanValue());
				else if (numbers) out.writeDouble(e == null ? 0 : ((Number) e).doubleValue());
				else out.writeString(e == null ? null : e.toString());
			}
		} else {
			out.writeByte(STRING);
			out.writeString(v.toString());
		}
	}

	public static Object readValue(DataInputStream in) throws IOException {
		int tag = in.readByte();
		switch (tag) {
		case NULL:
			return null;
		case NUMBER:
			return Double.valueOf(in.readDouble());
		case STRING:
			return in.readString();
		case BOOLEAN:
			return Boolean.valueOf(in.readBoolean());
		}
		int n = in.readInt();
		Object arr = tag == NUMBERS ? new double[n] : tag == BOOLEANS ? new boolean[n] : tag == STRINGS ? (Object) new String[n] : null;
		if (arr == null) throw new IOException("Unknown value tag: " + tag);
		for (int i = 0; i < n; i++) {
			if (tag == NUMBERS) ((double[]) arr)[i] = in.readDouble();
			else if (tag == BOOLEANS) ((boolean[]) arr)[i] = in.readBoolean();
			else ((String[]) arr)[i] = in.readString();
		}
		return arr;
	}

	/**
	 * Writes RESULT and the result set: the columns (name, type), then the rows of values.
	 */
	public static void writeResult(DataOutputStream out, ResultSet rs) throws IOException {
		out.writeInt(RESULT);
		ResultSetMetaData md = rs.getMetaData();
		out.writeInt(md.getColumnCount());
		for (int c = 1; c <= md.getColumnCount(); c++) {
			out.writeString(md.getColumnName(c));
			out.writeInt(md.getColumnType(c));
		}
		out.writeInt(rs.getRowCount());
		for (boolean more = rs.first(); more; more = rs.next())
			for (int c = 1; c <= md.getColumnCount(); c++)
				writeValue(out, rs.getObject(c));
	}

	public static void writeError(DataOutputStream out, int code, String message) throws IOException {
		out.writeInt(ERROR);
		out.writeInt(code);
		out.writeString(message);
	}

	/**
	 * Reads the rest of an answer whose kind was read.
	 * 
	 * @throws RulesException
	 *             the error the answer carries
	 */
	public static ResultSet readAnswer(DataInputStream in, int kind) throws IOException, RulesException {
		if (kind == ERROR) {
			int code = in.readInt();
			throw new RulesException(code, in.readString());
		}
		if (kind != RESULT) throw new IOException("Unexpected answer: " + kind);
		int cols = in.readInt();
		String[] names = new String[cols];
		int[] types = new int[cols];
		for (int c = 0; c < cols; c++) {
			names[c] = in.readString();
			types[c] = in.readInt();
		}
		ResultSet rs = new ResultSet(names, types);
		for (int r = in.readInt(); r > 0; r--) {
			Object[] row = new Object[cols];
			for (int c = 0; c < cols; c++)
				row[c] = readValue(in);
			rs.addRow(row);
		}
		return rs;
	}
}
