package com.vallevex.innorulesj.builder.stream;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeEntry;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Answers one request of a rule-builder client. A request is an int request number and its body;
 * the response is an int code, then the body when the code is 0, otherwise a message.
 * <ul>
 * <li>1, systems: no body. Response body: int n, n times (String name, String TIMESTAMP).</li>
 * <li>2, rule change: String system, String user, String comment, boolean ignoreError, int n,
 * n times (String type, String id), type RULE, ITEM or DBINFO. Response body: String the new
 * TIMESTAMP, int n, n warnings. Code 1: not committed until sent again with ignoreError (the
 * message holds the warnings); code -1: refused or failed.</li>
 * </ul>
 * An unknown request number is answered with code -1.
 */
public class Dispatcher {

	private static final Logger logger = Logger.getLogger(Dispatcher.class);

	public static final int REQNO_SYSTEMS = 1;
	public static final int REQNO_CHANGE = 2;

	private BuilderService builder;

	public static class ClientInformation {
		public String remoteAddress;
	}

	public void init(BuilderService builder) {
		this.builder = builder;
	}

	public void destroy() {
		this.builder = null;
	}

	public void dispatch(DataInputStream in, DataOutputStream out, ClientInformation info) throws BuilderException, IOException {
		BuilderService builder = this.builder;
		if (builder == null) throw new BuilderException("The rule builder dispatcher is not initialized.");
		int reqno = in.readInt();
		switch (reqno) {
		case REQNO_SYSTEMS:
			systems(builder, out);
			break;
		case REQNO_CHANGE:
			change(builder, in, out, info);
			break;
		default:
			out.writeInt(-1);
			out.writeString("Unknown request number: " + reqno);
		}
		out.flush();
	}

	private static void systems(BuilderService builder, DataOutputStream out) throws IOException {
		ArrayList<BuilderService.System> systems = new ArrayList<BuilderService.System>();
		if (builder.getDevSystem() != null) systems.add(builder.getDevSystem());
		if (builder.getProdSystem() != null) systems.add(builder.getProdSystem());
		out.writeInt(0);
		out.writeInt(systems.size());
		for (Iterator<BuilderService.System> itr = systems.iterator(); itr.hasNext();) {
			BuilderService.System system = itr.next();
			out.writeString(system.getName());
			out.writeString(system.getTimestamp());
		}
	}

	private static void change(BuilderService builder, DataInputStream in, DataOutputStream out, ClientInformation info) throws IOException {
		String system = in.readString();
		String user = in.readString();
		String comment = in.readString();
		boolean ignoreError = in.readBoolean();
		ArrayList<RuleChangeEntry> entries = new ArrayList<RuleChangeEntry>();
		for (int n = in.readInt(); n > 0; n--) {
			String type = in.readString();
			entries.add(new RuleChangeEntry(type, in.readString()));
		}
		ArrayList<String> warnings = new ArrayList<String>();
		try {
			if (builder.change(system, entries, user, comment, ignoreError, warnings)) {
				out.writeInt(0);
				out.writeString(builder.getTimestamp(system));
				out.writeInt(warnings.size());
				for (Iterator<String> itr = warnings.iterator(); itr.hasNext();) {
					out.writeString(itr.next());
				}
			} else {
				StringBuilder message = new StringBuilder();
				for (Iterator<String> itr = warnings.iterator(); itr.hasNext();) {
					message.append(itr.next()).append('\n');
				}
				out.writeInt(1);
				out.writeString(message.toString());
			}
		} catch (BuilderException e) {
			if (logger.isEnabledFor(Level.WARN))
				logger.warn(MessageFormat.format("Rule change of ''{0}'' from {1} refused: {2}", system, info.remoteAddress, e.getMessage()));
			out.writeInt(-1);
			out.writeString(e.getMessage());
		}
	}
}
