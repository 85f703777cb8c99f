package com.vallevex.innorulesj.repository;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A rule with its returns and versions.
 */
public class Rule {

	private final String id;
	private final String name;
	private final String alias;
	private final int categoryID;
	private final byte ruleType;
	private final String description;
	private final boolean isDeferred;
	private final boolean isOCC;
	private final boolean isACC;
	private final boolean isVRTarget;
	private final int returnCount;
	private byte[] returnTypes;
	private String[] returnNames;
	private String[] returnAliases;
	private final ArrayList<Version> versions = new ArrayList<Version>();

	/**
	 * @param ruleType
	 *            1 table, 2 DB access, 3 variable, 4 SAP RFC, 5 loop, 6 callback, 7 flow, 8 decision
	 *            table
	 */
	public Rule(String id, String name, String alias, int categoryID, byte ruleType, String description, boolean isDeferred,
			boolean isOCC, boolean isACC, boolean isVRTarget, int returnCount) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.categoryID = categoryID;
		this.ruleType = ruleType;
		this.description = description;
		this.isDeferred = isDeferred;
		this.isOCC = isOCC;
		this.isACC = isACC;
		this.isVRTarget = isVRTarget;
		this.returnCount = returnCount;
		this.returnTypes = new byte[returnCount];
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public byte getRuleType() {
		return ruleType;
	}

	public boolean isOCC() {
		return isOCC;
	}

	public boolean isACC() {
		return isACC;
	}

	public boolean isVRTarget() {
		return isVRTarget;
	}

	public int getReturnCount() {
		return returnCount;
	}

	public byte[] getReturnTypes() {
		return returnTypes;
	}

	public void setReturnTypes(byte[] returnTypes) {
		this.returnTypes = returnTypes;
	}

	public byte getReturnType(int index) {
		return returnTypes[index];
	}

	/**
	 * @return the return's name, or "" while the names are not loaded
	 */
	public String getReturnName(int index) {
		return returnNames == null || returnNames[index] == null ? "" : returnNames[index];
	}

	/**
	 * @return the return's alias, or "" while the aliases are not loaded
	 */
	public String getReturnAlias(int index) {
		return returnAliases == null || returnAliases[index] == null ? "" : returnAliases[index];
	}

	/**
	 * @return whether the names and aliases of the returns are held
	 */
	public synchronized boolean hasReturnNames() {
		return returnNames != null;
	}

	public synchronized void setReturnNames(String[] names, String[] aliases) {
		this.returnNames = names;
		this.returnAliases = aliases;
	}

	public ArrayList<Version> getVersions() {
		return versions;
	}

	public Version getVersion(short seq) {
		for (int i = 0; i < versions.size(); i++) {
			Version ver = versions.get(i);
			if (ver.getVersionNo() == seq) return ver;
		}
		return null;
	}

	public void addVersion(Version version) {
		versions.add(version);
	}

	/**
	 * Two rules are equal when they say the same as a rule XML says it: ID, name, alias, type,
	 * flags, return types and versions. The category, the description, the deferred flag and the
	 * return names, which a rule XML leaves out or loads later, are not compared.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Rule)) return false;
		Rule r = (Rule) o;
		return id.trim().equals(r.id.trim()) && name.equals(r.name) && alias.equals(r.alias) && ruleType == r.ruleType
				&& isOCC == r.isOCC && isACC == r.isACC && isVRTarget == r.isVRTarget && returnCount == r.returnCount
				&& Arrays.equals(returnTypes, r.returnTypes) && versions.equals(r.versions);
	}

	public int hashCode() {
		return id.trim().hashCode();
	}

	public String toString() {
		return id;
	}
}
