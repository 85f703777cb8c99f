package com.vallevex.innorulesj.repository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A version of a rule: from its start date on, its data (the compiled rule) is what runs.
 */
public class Version {

	private final Rule rule;
	private final short seq;
	private final String startDate;
	private final boolean isError;
	private final String creator;
	private final String comment;
	private final Map<String, String> options = new LinkedHashMap<String, String>();
	private volatile Object data;

	/**
	 * @param date
	 *            the start date, yyyy-MM-dd
	 */
	public Version(Rule rule, short seq, String date, boolean isError, String creator, String comment) {
		this.rule = rule;
		this.seq = seq;
		this.startDate = date;
		this.isError = isError;
		this.creator = creator;
		this.comment = comment;
	}

	public Rule getRule() {
		return rule;
	}

	public short getVersionNo() {
		return seq;
	}

	public String getStartDate() {
		return startDate;
	}

	public boolean isError() {
		return isError;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public void setOption(String name, String value) {
		options.put(name, value);
	}

	/**
	 * @return the loaded data, or null when it is not loaded
	 */
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Drops the loaded data; it is loaded again when the version is used.
	 */
	public void unload() {
		data = null;
	}

	/**
	 * Versions are equal when their number, start date, error flag and options are.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Version)) return false;
		Version v = (Version) o;
		return seq == v.seq && startDate.equals(v.startDate) && isError == v.isError && options.equals(v.options);
	}

	public int hashCode() {
		return seq;
	}
}
