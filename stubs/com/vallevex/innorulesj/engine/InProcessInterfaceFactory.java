/*
 * Stand-in for the rule engine's own connection, which is not part of this source: a connection
 * factory whose connections run the rules of a repository of this process (the pool property
 * REPOSITORY names it) through the engine stand-in's VM.
 */
package com.vallevex.innorulesj.engine;

import com.vallevex.innorulesj.engine.vm.VM;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.RepositoryManager;
import com.vallevex.innorulesj.repository.RepositoryProvider;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.runtime.Helper;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InProcessInterfaceFactory implements InterfaceFactory {

	private String repository;

	public void initialize(String propPrefix, Properties props) throws RulesException {
		repository = props.getProperty(propPrefix + ".REPOSITORY");
		if (repository == null) throw new RulesException(RulesException.CONNECTION, propPrefix + ".REPOSITORY is not set.");
	}

	public RulesInterface createInterface(CallbackRegistry cbr) throws RulesException {
		return new InProcessInterface(repository);
	}

	public void destroy() {
	}

	static class InProcessInterface implements RulesInterface {
		private final String repository;
		private volatile boolean closed;

		InProcessInterface(String repository) {
			this.repository = repository;
		}

		public boolean available() {
			return !closed && RepositoryManager.get(repository) != null;
		}

		public void close() {
			closed = true;
		}

		public boolean isClosed() {
			return closed;
		}

		public Trace createTrace() {
			return new Trace();
		}

		public String getInterfaceFactoryClassName() {
			return InProcessInterfaceFactory.class.getName();
		}

		private RepositoryProvider provider() throws RulesException {
			RepositoryProvider provider = closed ? null : RepositoryManager.get(repository);
			if (provider == null) throw new RulesException(RulesException.CONNECTION, "Repository '" + repository + "' is not available.");
			return provider;
		}

		private static Rule rule(IRepository repo, String code, int codetype) throws RulesException {
			Rule rule = codetype == CODETYPE_NAME ? repo.getRuleByName(code) : codetype == CODETYPE_ALIAS ? repo.getRuleByAlias(code)
					: repo.getRuleByID(code);
			if (rule == null) throw new RulesException(RulesException.NOT_FOUND, "Unknown rule: " + code);
			return rule;
		}

		public ResultSet execute(RuleReq req, int codetype) throws RulesException {
			return execute(req, codetype, null);
		}

		public ResultSet execute(RuleReq req, int codetype, Object ctx) throws RulesException {
			return run(req.getRuleCode(), req, null, codetype, req.getDate(), null, req.getContext());
		}

		public ResultSet execute(String rule, ItemProvider itemProvider, int codetype, String date, Object ctx) throws RulesException {
			return run(rule, itemProvider, null, codetype, date, null, null);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx)
				throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, null, null);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx,
				Trace trace) throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, trace, null);
		}

		public void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx,
				Trace trace, Map callctx) throws RulesException {
			run(rule, itemProvider, consumer, codetype, date, trace, callctx);
		}

		public void execute(String rule, Object inputs, Object outputs, int codetype, String date, Object ctx) throws RulesException {
			run(rule, new MapItemProvider((Map<String, Object>) inputs), new MapResultConsumer((Map<String, Object>) outputs), codetype,
					date, null, null);
		}

		public void execute(String rule, Object inputs, Object outputs, int codetype, String date) throws RulesException {
			execute(rule, inputs, outputs, codetype, date, null);
		}

		private ResultSet run(String code, ItemProvider inputs, ResultConsumer consumer, int codetype, String date, Trace trace, Map callctx)
				throws RulesException {
			RepositoryProvider provider = provider();
			IManageableRepository repo = provider.attachManageableRepository();
			try {
				Rule rule = rule(repo, code, codetype);
				List<Object[]> rows = new VM(provider, repo, date == null ? Helper.sysDate() : date, inputs, codetype, callctx, trace)
						.run(rule.getID());
				List<String> names = repo.getReturnNameArray(rule);
				int[] types = new int[rule.getReturnCount()];
				for (int i = 0; i < types.length; i++)
					types[i] = rule.getReturnType(i);
				ResultSet rs = new ResultSet(names.toArray(new String[names.size()]), types);
				for (int i = 0; i < rows.size(); i++)
					rs.addRow(rows.get(i));
				if (consumer != null) consumer.consume(rs);
				return rs;
			} catch (RuleRuntimeException e) {
				throw new RulesException(RulesException.EXECUTION, e.getMessage(), e);
			} finally {
				repo.detach();
			}
		}

		public ResultSet listRules() throws RulesException {
			return listRules(false);
		}

		public ResultSet listRules(boolean main) throws RulesException {
			IRepository repo = provider().getRepository();
			ResultSet rs = new ResultSet(new String[] { "ID", "NAME", "ALIAS", "TYPE" }, new int[] { 2, 2, 2, 1 });
			for (Iterator<Rule> itr = repo.listRules(); itr.hasNext();) {
				Rule rule = itr.next();
				if (!main || !rule.isVRTarget())
					rs.addRow(new Object[] { rule.getID(), rule.getName(), rule.getAlias(), Double.valueOf(rule.getRuleType()) });
			}
			return rs;
		}

		public ResultSet listReturns(String code, int codetype) throws RulesException {
			IRepository repo = provider().getRepository();
			Rule rule = rule(repo, code, codetype);
			try {
				List<String> names = repo.getReturnNameArray(rule);
				List<String> aliases = repo.getReturnAliasArray(rule);
				ResultSet rs = new ResultSet(new String[] { "NAME", "ALIAS", "TYPE" }, new int[] { 2, 2, 1 });
				for (int i = 0; i < rule.getReturnCount(); i++)
					rs.addRow(new Object[] { names.get(i), aliases.get(i), Double.valueOf(rule.getReturnType(i)) });
				return rs;
			} catch (RuleRuntimeException e) {
				throw new RulesException(RulesException.EXECUTION, e.getMessage(), e);
			}
		}

		public ResultSet listVersions(String code, int codetype) throws RulesException {
			Rule rule = rule(provider().getRepository(), code, codetype);
			ResultSet rs = new ResultSet(new String[] { "VERSION", "DATE", "ERROR" }, new int[] { 1, 2, 3 });
			List<Version> versions = new ArrayList<Version>(rule.getVersions());
			for (int i = 0; i < versions.size(); i++) {
				Version ver = versions.get(i);
				rs.addRow(new Object[] { Double.valueOf(ver.getVersionNo()), ver.getStartDate(), Boolean.valueOf(ver.isError()) });
			}
			return rs;
		}

		public ResultSet listUsedItems(String rule, int codetype, short verNo) throws RulesException {
			throw new RulesException(RulesException.EXECUTION, "The in-process engine does not list the items of a rule.");
		}
	}
}
