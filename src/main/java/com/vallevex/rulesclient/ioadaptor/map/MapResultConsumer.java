package com.vallevex.rulesclient.ioadaptor.map;

import com.vallevex.rulesclient.ResultConsumer;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.ResultSetMetaData;
import com.vallevex.rulesclient.RulesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Puts the results of a rule call into a Map from return name to value: a Double, String or
 * Boolean for one row, a double[], String[] or boolean[] for several.
 */
public class MapResultConsumer implements ResultConsumer {

	private final Map<String, Object> map;

	public MapResultConsumer(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * A copy of the other's entries.
	 */
	public MapResultConsumer(MapResultConsumer other) {
		this.map = new HashMap<String, Object>(other.map);
	}

	public void consume(ResultSet result) throws RulesException {
		ResultSetMetaData md = result.getMetaData();
		int rows = result.getRowCount();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			Object value;
			if (rows == 1) {
				result.first();
				value = result.getObject(c);
			} else {
				int type = md.getColumnType(c);
				Object arr = type == 1 ? new double[rows] : type == 3 ? (Object) new boolean[rows] : new String[rows];
				int r = 0;
				for (boolean more = result.first(); more; more = result.next(), r++) {
					if (type == 1) ((double[]) arr)[r] = result.getDouble(c);
					else if (type == 3) ((boolean[]) arr)[r] = result.getBoolean(c);
					else ((String[]) arr)[r] = result.getString(c);
				}
				value = arr;
			}
			map.put(md.getColumnName(c), value);
		}
		result.first();
	}

	/**
	 * @return the entries (Map.Entry of return name and value)
	 */
	public Iterator getEntrySet() {
		return map.entrySet().iterator();
	}
}
