package com.vallevex.rulesclient.ioadaptor.map;

import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.RulesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The inputs of a rule call in a Map from item code to value.
 */
public class MapItemProvider implements ItemProvider {

	private final Map<String, Object> map;

	public MapItemProvider(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * A copy of the other's entries.
	 */
	public MapItemProvider(MapItemProvider other) {
		this.map = new HashMap<String, Object>(other.map);
	}

	public Object getItem(String code) throws RulesException {
		return map.get(code);
	}

	/**
	 * @return the value as text, or null when the code is null or not given
	 */
	public String getAsString(String code) throws RulesException {
		Object value = code == null ? null : map.get(code);
		return value == null ? null : value.toString();
	}

	/**
	 * @return the entries (Map.Entry of code and value)
	 */
	public Iterator getEntrySet() {
		return map.entrySet().iterator();
	}
}
