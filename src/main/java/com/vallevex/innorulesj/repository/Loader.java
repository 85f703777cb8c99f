package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.util.Map;
import java.util.Properties;

/**
 * Loads a rule repository from its source (a rule database or a rule XML). The rule data it gives
 * is compiled.
 */
public interface Loader {

	void initialize() throws RuleRuntimeException;

	void uninitialize();

	void loadAll(IManageableRepository repo) throws RuleRuntimeException;

	String loadSystemProperty(String name) throws RuleRuntimeException;

	Rule loadRule(String id) throws RuleRuntimeException;

	Item loadItem(String id) throws RuleRuntimeException;

	DBInfo loadDBInfo(short id, String clazz) throws RuleRuntimeException;

	TableRule loadTableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	DBAccessRule loadDBAccessRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	VariableRule loadVariableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	SAPRFCRule loadSAPRFCRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	LoopRule loadLoopRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	CallbackRule loadCallbackRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	FlowRule loadFlowRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException;

	/**
	 * Loads the data of a rule type that a rule suite handles (6 callback, 8 decision table).
	 */
	Object loadCustomRule(IRepository repo, int ruleType, Version version) throws RuleRuntimeException;

	void setProperty(String key, String value);

	void setProperty(Properties props);

	String getProperty(String key);

	String getProperty(String key, String defValue);

	void setOption(String key, Object value);

	void setOptions(Map map);

	Object getOption(String key);

	String queryRuleID(String code, int codetype) throws RuleRuntimeException;

	String queryItemID(String code, int codetype) throws RuleRuntimeException;

	/**
	 * Fills the names and aliases (either may be null) of the rule's returns.
	 */
	void loadRuleReturns(String id, String[] names, String[] aliases) throws RuleRuntimeException;
}
