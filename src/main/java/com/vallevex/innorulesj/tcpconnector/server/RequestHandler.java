/*
 * Serves one request of the default protocol on the server side. It reads the operation and its
 * arguments, runs it on a connection taken from the named cluster, and writes a RESULT or ERROR
 * answer. During execution, each input item the rule needs is asked of the client with ASK and
 * cached per code; the trace's rule IDs follow the result. The cluster connection is closed after
 * each request.
 */
package com.vallevex.innorulesj.tcpconnector.server;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.tcpconnector.Wire;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.ResultConsumer;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server's own handler: the requests of {@link Wire#VERSION}, which TcpInterfaceFactory's
 * connections send. The input items of a rule call are asked of the client as the rule needs them.
 */
class RequestHandler implements Surrogate {

	/**
	 * Ping is answered with a result set of no columns and no rows.
	 */
	private static final ResultSet EMPTY = new ResultSet(new String[0], new int[0]);

	public void init(Properties props) {
	}

	/**
	 * A request: the operation and its arguments.
	 */
	private static final class Request {
		int op;
		String rule;
		int codetype;
		String date;
		boolean main;
		short verNo;

		Request(DataInputStream in) throws IOException {
			op = in.readInt();
			// Reads in the order the client writes; an op outside the range throws an IOException,
			// which makes the server end the connection.
			if (op < Wire.OP_PING || op > Wire.OP_LIST_USED_ITEMS) throw new IOException("Unknown request: " + op);
			if (op == Wire.OP_LIST_RULES) {
				main = in.readBoolean();
			} else if (op != Wire.OP_PING) {
				rule = in.readString();
				codetype = in.readInt();
				if (op == Wire.OP_EXECUTE) date = in.readString();
				if (op == Wire.OP_LIST_USED_ITEMS) verNo = in.readShort();
			}
		}
	}

	public void refuse(int version, DataInputStream in, DataOutputStream out, String message) throws IOException {
		// The request is read out even when refused, so the stream stays aligned for the next one.
		new Request(in);
		Wire.writeError(out, RulesException.CONNECTION, message);
	}

	public void serve(int version, final DataInputStream in, final DataOutputStream out, String cluster) throws IOException {
		Request req = new Request(in);
		if (req.op == Wire.OP_PING) {
			Wire.writeResult(out, EMPTY);
			return;
		}
		RulesInterface conn = null;
		try {
			conn = ClusterManager.get().getConnection(cluster);
			if (req.op == Wire.OP_EXECUTE) {
				// A one-slot array carries the result out of the anonymous consumer, which can
				// only capture final locals.
				final ResultSet[] result = new ResultSet[1];
				Trace trace = new Trace();
				conn.execute(req.rule, new ItemProvider() {
					private final Map<String, Object> asked = new HashMap<String, Object>();

					public Object getItem(String code) throws RulesException {
						// A code asked before returns its cached value, even null, without another
						// round trip.
						if (asked.containsKey(code)) return asked.get(code);
						try {
							out.writeInt(Wire.ASK);
							out.writeString(code);
							out.flush();
							Object value = Wire.readValue(in);
							asked.put(code, value);
							return value;
						} catch (IOException e) {
							// An I/O error while asking is wrapped as a CONNECTION RulesException,
							// the only checked exception getItem may throw.
							throw new RulesException(RulesException.CONNECTION, e.getMessage(), e);
						}
					}
				}, new ResultConsumer() {
					public void consume(ResultSet rs) {
						result[0] = rs;
					}
				}, req.codetype, req.date, null, trace);
				Wire.writeResult(out, result[0]);
				List<String> rules = trace.getRules();
				out.writeInt(rules.size());
				for (int i = 0; i < rules.size(); i++)
					out.writeString(rules.get(i));
			} else {
				Wire.writeResult(out, req.op == Wire.OP_LIST_RULES ? conn.listRules(req.main)
						: req.op == Wire.OP_LIST_RETURNS ? conn.listReturns(req.rule, req.codetype)
								: req.op == Wire.OP_LIST_VERSIONS ? conn.listVersions(req.rule, req.codetype)
										: conn.listUsedItems(req.rule, req.codetype, req.verNo));
			}
		} catch (RulesException e) {
			// Rule errors, including a failure to get a connection, go back as ERROR answers; I/O
			// errors pass up to the server.
			Wire.writeError(out, e.getErrorCode(), e.getMessage());
		} finally {
			if (conn != null) conn.close();
		}
	}
}
