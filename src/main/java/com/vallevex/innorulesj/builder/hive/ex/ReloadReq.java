/*
 * Reload request carrying two timestamps and the changed rule entries. It is serialized as the old
 * and new timestamp strings, an int entry count, and then a type string and an ID string per
 * entry.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;
import com.vallevex.innorulesj.builder.RuleChangeEntry;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>Reload To Engines Request Message.</p>
 */
class ReloadReq implements Serializable {

	static final int REQNO = 14;

	String oldTimestamp;
	String newTimestamp;

	/**
	 * The caller fills this before write. read appends to it rather than replacing it.
	 */
	ArrayList<RuleChangeEntry> entries = new ArrayList<RuleChangeEntry>();

	public void read(final DataInputStream in) throws IOException {
		this.oldTimestamp = in.readString();
		this.newTimestamp = in.readString();
		int cnt = in.readInt();
		// A zero or negative count reads no entries. A count of 2 reads type1, id1, type2, id2 in
		// that order.
		while ( cnt > 0 ) {
			final String type = in.readString();
			final String id =  in.readString();
			this.entries.add(new RuleChangeEntry(type, id));
			--cnt;
		}
	}

	public void write(final DataOutputStream out) throws IOException {
		out.writeString(this.oldTimestamp);
		out.writeString(this.newTimestamp);
		out.writeInt(this.entries.size());
		for ( final RuleChangeEntry entry : this.entries ) {
			out.writeString(entry.getType());
			out.writeString(entry.getID());
		}
	}

}
