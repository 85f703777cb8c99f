package com.vallevex.innorulesj.repository;

import java.util.Collection;

/**
 * Told by a RepositoryProvider about the reloads that its monitor asks for.
 */
public interface MonitorEventHandler extends RepositoryEventHandler {

	/**
	 * These entries of the repository have been reloaded.
	 */
	void onReloaded(Collection<ReloadEntry> entries);

	/**
	 * An entry to reload: type RULE, ITEM or DBINFO, and its ID.
	 */
	public static class ReloadEntry {
		public static final String RULE = "RULE";
		public static final String ITEM = "ITEM";
		public static final String DBINFO = "DBINFO";

		private final String type;
		private final String id;

		public ReloadEntry(String type, String id) {
			this.type = type;
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public String getID() {
			return id;
		}
	}
}
