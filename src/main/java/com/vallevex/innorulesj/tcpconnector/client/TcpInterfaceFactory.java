/*
 * Builds client connections that run rules on a remote tcp-connector, one socket each. Each
 * TcpInterface connects, sends Wire.VERSION and needs a RESULT answer before use. Every operation
 * then goes through request: it writes the op and its arguments and answers each ASK with a value
 * from the caller's ItemProvider. It then reads the final answer and, for execution, the IDs of
 * the rules run. Requests on one interface are serialized by its lock, and an I/O failure closes
 * it for good.
 */
package com.vallevex.innorulesj.tcpconnector.client;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.tcpconnector.Wire;
import com.vallevex.rulesclient.CallbackRegistry;
import com.vallevex.rulesclient.InterfaceFactory;
import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.ResultConsumer;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.Trace;
import com.vallevex.rulesclient.ioadaptor.map.MapItemProvider;
import com.vallevex.rulesclient.ioadaptor.map.MapResultConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

/**
 * The default InterfaceFactory of a pool: its connections run the rules on a tcp-connector. Its
 * properties (SVR&lt;n&gt;.&lt;name&gt;): host (required), port (default 25800), timeout (milliseconds
 * to connect and to wait for an answer, default 0 = no limit), encoding (of the strings, as the
 * server's; default UTF-8). A call's context, call context and callbacks stay on the client.
 */
public class TcpInterfaceFactory implements InterfaceFactory {

	private String host;
	private int port;
	private int timeout;
	private String encoding;

	public void initialize(String propPrefix, Properties props) throws RulesException {
		host = props.getProperty(propPrefix + ".host");
		if (host == null) throw new RulesException(RulesException.CONNECTION, propPrefix + ".host is not set.");
		try {
			// trim() lets values carry spaces; a value such as "abc" becomes a CONNECTION
			// RulesException with the parse error as its cause.
			port = Integer.parseInt(props.getProperty(propPrefix + ".port", "25800").trim());
			timeout = Integer.parseInt(props.getProperty(propPrefix + ".timeout", "0").trim());
		} catch (NumberFormatException e) {
			throw new RulesException(RulesException.CONNECTION, "Invalid port or timeout of " + propPrefix + ": " + e.getMessage(), e);
		}
		// Left null when unset and handed to the data streams as is.
		encoding = props.getProperty(propPrefix + ".encoding");
	}

	public RulesInterface createInterface(CallbackRegistry cbr) throws RulesException {
		// Each call opens a new socket; the callback registry is not used.
		return new TcpInterface();
	}

	public void destroy() {
	}

	private final class TcpInterface implements RulesInterface {
		/**
		 * Created unconnected so close() can still run on it when connecting fails inside the
		 * constructor.
		 */
		private final Socket socket = new Socket();
		private final DataInputStream in;
		private final DataOutputStream out;
		private volatile boolean closed;

		TcpInterface() throws RulesException {
			try {
				socket.connect(new InetSocketAddress(host, port), timeout);
				// With 0, connect and every read wait without limit; otherwise a read that waits
				// longer throws an IOException, which closes the connection in request.
				socket.setSoTimeout(timeout);
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()), encoding);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()), encoding);
				// The handshake is the version int, flushed, then an answer; an ERROR answer, such
				// as one for an unknown version, comes back as a RulesException.
				out.writeInt(Wire.VERSION);
				out.flush();
				Wire.readAnswer(in, in.readInt());
			} catch (IOException e) {
				close();
				throw new RulesException(RulesException.CONNECTION, "Cannot connect to the tcp-connector at " + host + ":" + port + ": "
						+ e.getMessage(), e);
			} catch (RulesException e) {
				close();
				throw e;
			}
		}

		/**
		 * Sends a request and reads its answer, giving the items the server asks for; a failure
		 * of the connection closes it.
		 */
		private synchronized ResultSet request(int op, String rule, int codetype, String date, boolean main, short verNo,
				ItemProvider items, Trace trace) throws RulesException {
			// Once closed, the interface answers every request with a CONNECTION error.
			if (closed) throw new RulesException(RulesException.CONNECTION, "The connection is closed.");
			RulesException failure = null;
			try {
				// The layout must match RequestHandler's reader: LIST_RULES sends only the flag,
				// PING nothing, the others rule and codetype, plus the date for EXECUTE or verNo
				// for LIST_USED_ITEMS.
				out.writeInt(op);
				if (op == Wire.OP_LIST_RULES) {
					out.writeBoolean(main);
				} else if (op != Wire.OP_PING) {
					out.writeString(rule);
					out.writeInt(codetype);
					if (op == Wire.OP_EXECUTE) out.writeString(date);
					if (op == Wire.OP_LIST_USED_ITEMS) out.writeShort(verNo);
				}
				out.flush();
				int kind;
				// The server may ask for any number of items before it answers; each ASK gets a
				// value, null when there is no provider.
				while ((kind = in.readInt()) == Wire.ASK) {
					String code = in.readString();
					Object value = null;
					try {
						value = items == null ? null : items.getItem(code);
					} catch (RulesException e) {
						failure = e;
					}
					Wire.writeValue(out, value);
					out.flush();
				}
				ResultSet rs;
				try {
					// When the server answers ERROR, the held item error, if there is one, is
					// thrown in its place.
					rs = Wire.readAnswer(in, kind);
				} catch (RulesException e) {
					// an error answer leaves the connection usable
					throw failure != null ? failure : e;
				}
				if (op == Wire.OP_EXECUTE) {
					// Execution answers carry a trailing count and rule IDs; they are read even
					// without a trace so the next request starts at the right point in the stream.
					for (int n = in.readInt(); n > 0; n--) {
						String ruleID = in.readString();
						if (trace != null) trace.addRule(ruleID);
					}
				}
				// A held item error beats a good result, though the result was fully read.
				if (failure != null) throw failure;
				return rs;
			} catch (IOException e) {
				// An I/O failure may leave the stream mid-message, so the connection is closed and
				// later calls fail at once.
				close();
				throw new RulesException(RulesException.CONNECTION, "The tcp-connector at " + host + ":" + port + " failed: " + e.getMessage(), e);
			}
		}

		private ResultSet run(String rule, ItemProvider items, ResultConsumer consumer, int codetype, String date, Trace trace)
				throws RulesException {
			ResultSet rs = request(Wire.OP_EXECUTE, rule, codetype, date, false, (short) 0, items, trace);
			if (consumer != null) consumer.consume(rs);
			return rs;
		}

		public boolean available() {
			try {
				request(Wire.OP_PING, null, 0, null, false, (short) 0, null, null);
				return true;
			} catch (RulesException e) {
				return false;
			}
		}

		public void close() {
			// close is not synchronized, so it can break off a request in progress, whose blocked
			// read then fails with an I/O error.
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}

		public boolean isClosed() {
			return closed;
		}

		public Trace createTrace() {
			return new Trace();
		}

		public String getInterfaceFactoryClassName() {
			return TcpInterfaceFactory.class.getName();
		}

		public ResultSet execute(RuleReq req, int codetype) throws RulesException {
			// The request itself serves as the item provider; its rule code and date go on the
			// wire.
			return run(req.getRuleCode(), req, null, codetype, req.getDate(), null);
		}

		/**
		 * The context argument is not used; like every overload below, this one ends up in run.
		 */
		public ResultSet execute(RuleReq req, int codetype, Object ctx) throws RulesException {
			return execute(req, codetype);
		}

		public ResultSet execute(String rule, ItemProvider itemProvider, int codetype, String date, Object ctx) throws RulesException {
			return run(rule, itemProvider, null, codetype, date, null);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx)
				throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, null);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx,
				Trace trace) throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, trace);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx,
				Trace trace, Map callctx) throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, trace);
		}

		/**
		 * inputs and outputs must be Maps of item codes to values, read and filled through the map
		 * adaptors.
		 */
		public void execute(String rule, Object inputs, Object outputs, int codetype, String date, Object ctx) throws RulesException {
			run(rule, new MapItemProvider((Map<String, Object>) inputs), new MapResultConsumer((Map<String, Object>) outputs), codetype,
					date, null);
		}

		public void execute(String rule, Object inputs, Object outputs, int codetype, String date) throws RulesException {
			execute(rule, inputs, outputs, codetype, date, null);
		}

		public ResultSet listReturns(String rule, int codetype) throws RulesException {
			return request(Wire.OP_LIST_RETURNS, rule, codetype, null, false, (short) 0, null, null);
		}

		public ResultSet listRules() throws RulesException {
			return listRules(false);
		}

		public ResultSet listRules(boolean main) throws RulesException {
			return request(Wire.OP_LIST_RULES, null, 0, null, main, (short) 0, null, null);
		}

		public ResultSet listUsedItems(String rule, int codetype, short verNo) throws RulesException {
			return request(Wire.OP_LIST_USED_ITEMS, rule, codetype, null, false, verNo, null, null);
		}

		public ResultSet listVersions(String rule, int codetype) throws RulesException {
			return request(Wire.OP_LIST_VERSIONS, rule, codetype, null, false, (short) 0, null, null);
		}
	}
}
