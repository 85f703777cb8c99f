package com.vallevex.innorulesj.export.xml;

import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.engine.vm.Compiler;
import com.vallevex.innorulesj.engine.vm.CompilerSuite;
import com.vallevex.innorulesj.engine.vm.Instructions;
import com.vallevex.innorulesj.engine.vm.compiler.v1.V1Instructions;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.CAST;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.ITEM;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.PUSH;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.SUM;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.VARIABLERULE;
import com.vallevex.innorulesj.exceptions.CompileException;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.InvalidOperationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.repository.CallbackRule;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.DBInfo;
import com.vallevex.innorulesj.repository.Expression;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.Item;
import com.vallevex.innorulesj.repository.Loader;
import com.vallevex.innorulesj.repository.LoopRule;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.SAPRFCRule;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.VariableRule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.suite.RuleSuite;
import com.vallevex.innorulesj.suite.RuleSuiteManager;
import com.vallevex.innorulesj.suite.decisiontable.LoadFromXML;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

public class XMLLoader implements Loader {
    public static final String PROP_TRACE_DISABLED = "TRACE.DISABLED";

    private static final String EMPTY = "";

    private static final QName
        qProperties = new QName("properties"),
        qProperty = new QName("property"),
        qItems = new QName("items"),
        qItem = new QName("item"),
        qRules = new QName("rules"),
        qRule = new QName("rule"),
        qDBInfos = new QName("dbinfos"),
        qDBInfo = new QName("dbinfo"),
        qId = new QName("id"),
        qName = new QName("name"),
        qAlias = new QName("alias"),
        qType = new QName("type"),
        qRuleType = new QName("rule-type"),
        qIsOcc = new QName("is-occ"),
        qIsAcc = new QName("is-acc"),
        qIsVrtarget = new QName("is-vrtarget"),
        qReturnCount = new QName("return-count"),
        qReturns = new QName("returns"),
        qReturn = new QName("return"),
        qVersions = new QName("versions"),
        qVersion = new QName("version"),
        qSeq = new QName("seq"),
        qDate = new QName("date"),
        qIsError = new QName("is-error"),
        qOptions = new QName("options"),
        qOption = new QName("option"),
        qTableRule = new QName("table-rule"),
        qCase = new QName("case"),
        qCondition = new QName("condition"),
        qDBAccessRule = new QName("dbaccess-rule"),
        qDBInfoID = new QName("dbinfo-id"),
        qSqlOnly = new QName("sql-only"),
        qFetchRowMax = new QName("fetchrow-max"),
        qDefaultExpression = new QName("default-expression"),
        qSql = new QName("sql"),
        qLoopRule = new QName("loop-rule"),
        qCount = new QName("count"),
        qResult = new QName("result"),
        qCallbackRule = new QName("callback-rule"),
        qServiceName = new QName("service-name"),
        qInputs = new QName("inputs"),
        qInput = new QName("input"),
        qOutputs = new QName("outputs"),
        qOutput = new QName("output"),
        qFlowRule = new QName("flow-rule"),
        qNode = new QName("node"),
        qNextRef = new QName("next-ref"),
        qArrowType = new QName("arrow-type"),
        qVariableRule = new QName("variable-rule"),
        qBranches = new QName("branches"),
        qBranch = new QName("branch"),
        qText = new QName("text")
    ;

    private String path;

    private int loadOption;
    private boolean disableTrace;
    private boolean checkBranchList;

    private final Properties props = new Properties();
    private final Map options = new HashMap();

    public XMLLoader() {
    }

    /**
     * A loader that only compiles the version elements given to loadVersionData, with these
     * settings.
     */
    public XMLLoader(boolean disableTrace, boolean checkBranchList) {
        this.disableTrace = disableTrace;
        this.checkBranchList = checkBranchList;
    }

    public void initialize() throws RuleRuntimeException {
        String path = getProperty("XML.URI");
        if (path == null) throw new SystemException("'XML.URI' is not specified.");
        InputStream in = null;
        try {
            in = getXMLAsStream(path);
            getRootElement(in);
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        this.path = path;
        this.disableTrace = Boolean.valueOf(getProperty(PROP_TRACE_DISABLED, "false")).booleanValue();
    }

    public void uninitialize() {}

    private static final MessageFormat datefmt = new MessageFormat("{0,number,0000}-{1,number,00}-{2,number,00}");

    private String date() {
        Calendar cal = Calendar.getInstance();
        return datefmt.format(new Object[] {
            new Integer(cal.get(Calendar.YEAR)),
            new Integer(cal.get(Calendar.MONTH) + 1),
            new Integer(cal.get(Calendar.DATE))
        });
    }

    private InputStream getXMLAsStream() throws IOException, URISyntaxException {
        return getXMLAsStream(this.path);
    }

    private InputStream getXMLAsStream(String path) throws IOException, URISyntaxException {
        if (path.startsWith("classpath:")) {
            return getClass().getClassLoader().getResourceAsStream(path.substring("classpath:".length()));
        }
        return new URI(path).toURL().openStream();
    }

    private OMElement getRootElement(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(XMLLoader.class);
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        StAXOMBuilder builder = new StAXOMBuilder(reader);
        return builder.getDocumentElement();
    }

    @SuppressWarnings("unchecked")
    public void loadAll(IManageableRepository repo) throws RuleRuntimeException {
        String _checkBranchList = repo.getProperty("CHECK.VRBRANCHLIST", "YES");
        this.checkBranchList = _checkBranchList.equalsIgnoreCase("YES")
            || _checkBranchList.equalsIgnoreCase("Y") || _checkBranchList.equalsIgnoreCase("TRUE");
        String verLoadOption = repo.getProperty("LOAD.VERSION", "NONE");
        if (verLoadOption.equals("ALL")) loadOption = 2;
        else if (verLoadOption.equals("CURRENT")) loadOption = 1;
        else loadOption = 0;
        String today = null;
        if (loadOption == 1) today = date();

        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);

            OMElement nodeProps = root.getFirstChildWithName(qProperties);
            if (nodeProps != null) {
                Properties props = new Properties();
                Iterator itr = nodeProps.getChildrenWithName(qProperty);
                while (itr.hasNext()) {
                    OMElement nodeProperty = (OMElement)itr.next();
                    String name = nodeProperty.getAttributeValue(qName);
                    props.setProperty(name, nodeProperty.getText());
                }
                repo.setProperties(props);
            }

            OMElement nodeItems = root.getFirstChildWithName(qItems);
            if (nodeItems != null) {
                Iterator itr = nodeItems.getChildrenWithName(qItem);
                while (itr.hasNext()) {
                    OMElement nodeItem = (OMElement)itr.next();
                    String id = nodeItem.getAttributeValue(qId);
                    String name = nodeItem.getAttributeValue(qName);
                    String alias = nodeItem.getAttributeValue(qAlias);
                    String type = nodeItem.getAttributeValue(qType);
                    repo.addItem(new Item(id, name, alias.length() == 0 ? EMPTY : alias, (byte)(type.charAt(0) - '0'), (short)1));
                }
            }

            OMElement nodeRules = root.getFirstChildWithName(qRules);
            if (nodeRules != null) {
                // First pass registers every rule and its versions; the second compiles version data.
                Iterator itr = nodeRules.getChildrenWithName(qRule);
                while (itr.hasNext()) {
                    OMElement nodeRule = (OMElement)itr.next();
                    String id = nodeRule.getAttributeValue(qId);
                    String name = nodeRule.getAttributeValue(qName);
                    String alias = nodeRule.getAttributeValue(qAlias);
                    byte ruleType = Byte.parseByte(nodeRule.getAttributeValue(qRuleType));
                    String isOcc = nodeRule.getAttributeValue(qIsOcc);
                    String isAcc = nodeRule.getAttributeValue(qIsAcc);
                    String isVrtarget = nodeRule.getAttributeValue(qIsVrtarget);
                    int returnCount = Integer.parseInt(nodeRule.getAttributeValue(qReturnCount));

                    Rule rule = new Rule(id, name, alias.length() == 0 ? EMPTY : alias,
                        0, ruleType, EMPTY, false,
                        Boolean.parseBoolean(isOcc), Boolean.parseBoolean(isAcc), Boolean.parseBoolean(isVrtarget),
                        returnCount);

                    OMElement nodeReturns = nodeRule.getFirstChildWithName(qReturns);
                    byte[] returnTypes = new byte[returnCount];
                    int i = 0;
                    for(Iterator itr1 = nodeReturns.getChildrenWithName(qReturn); itr1.hasNext(); ) {
                        OMElement nodeReturn = (OMElement)itr1.next();
                        returnTypes[i] = (byte)(nodeReturn.getAttributeValue(qType).charAt(0) - '0');
                        i++;
                    }
                    rule.setReturnTypes(returnTypes);

                    OMElement nodeVersions = nodeRule.getFirstChildWithName(qVersions);
                    for(Iterator itr11 = nodeVersions.getChildrenWithName(qVersion); itr11.hasNext(); ) {
                        OMElement nodeVersion = (OMElement)itr11.next();
                        short seq = Short.parseShort(nodeVersion.getAttributeValue(qSeq));
                        String date = nodeVersion.getAttributeValue(qDate);
                        boolean isError = Boolean.parseBoolean(nodeVersion.getAttributeValue(qIsError));
                        Version ver = new Version(rule, seq, date, isError, EMPTY, EMPTY);
                        OMElement nodeOptions = nodeVersion.getFirstChildWithName(qOptions);
                        if (nodeOptions != null) {
                            for(Iterator optionItr = nodeOptions.getChildrenWithName(qOption); optionItr.hasNext(); ) {
                                OMElement nodeOption = (OMElement)optionItr.next();
                                ver.setOption(nodeOption.getAttributeValue(qName), nodeOption.getText());
                            }
                        }
                        rule.addVersion(ver);
                    }
                    repo.addRule(rule);
                }

                for(Iterator ruleItr = nodeRules.getChildrenWithName(qRule); ruleItr.hasNext(); ) {
                    OMElement nodeRule = (OMElement)ruleItr.next();
                    String id = nodeRule.getAttributeValue(qId);
                    OMElement nodeVersions = nodeRule.getFirstChildWithName(qVersions);
                    Rule rule = repo.getRuleByID(id);
                    for(Iterator itr1 = nodeVersions.getChildrenWithName(qVersion); itr1.hasNext(); ) {
                        OMElement nodeVersion = (OMElement)itr1.next();
                        short seq = Short.parseShort(nodeVersion.getAttributeValue(qSeq));
                        String date = nodeVersion.getAttributeValue(qDate);
                        boolean isError = Boolean.parseBoolean(nodeVersion.getAttributeValue(qIsError));
                        Version ver = rule.getVersion(seq);
                        if (isError) continue;
                        if (loadOption == 2
                            || (loadOption == 1 && today.compareTo(date) >= 0)) {
                            ver.setData(loadVersionData(repo, id, rule.getRuleType(), nodeVersion));
                        }
                    }
                }
            }

            OMElement nodeDBInfos = root.getFirstChildWithName(qDBInfos);
            for(Iterator itr = nodeDBInfos.getChildrenWithName(qDBInfo); itr.hasNext(); ) {
                OMElement nodeDBInfo = (OMElement)itr.next();
                String id = nodeDBInfo.getAttributeValue(qId);
                String name = nodeDBInfo.getAttributeValue(qName);
                StringBuilder connectString = new StringBuilder();
                for(Iterator propItr = nodeDBInfo.getChildrenWithName(qProperty); propItr.hasNext(); ) {
                    OMElement nodeProperty = (OMElement)propItr.next();
                    String key = nodeProperty.getAttributeValue(qName);
                    String value = nodeProperty.getText();
                    if (connectString.length() > 0) connectString.append("\u0001");
                    connectString.append(key).append('=').append(value);
                }
                repo.addDBInfo(new DBInfo(Short.parseShort(id), name, connectString.toString()));
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    /**
     * Compiles the data of a rule version from its version element. The JDBC loader gives the
     * element that the exporter writes for a version in the rule database.
     */
    public Object loadVersionData(IRepository repo, String id, int ruleType, OMElement nodeVersion) throws RuleRuntimeException {
        switch(ruleType) {
            case 1:
                return loadTableRule(repo, id, nodeVersion);
            case 2:
                return loadDBAccessRule(repo, id, nodeVersion);
            case 3:
                return loadVariableRule(repo, id, nodeVersion);
            case 5:
                return loadLoopRule(repo, id, nodeVersion);
            case 6:
                return loadCallbackRule(repo, id, nodeVersion);
            case 7:
                return loadFlowRule(repo, id, nodeVersion);
            case 8:
                return loadDecisionTable(repo, id, nodeVersion);
            default:
                throw new SystemException("Unsupported rule type: " + ruleType);
        }
    }

    public String loadSystemProperty(String propName) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);
            OMElement nodeProperties = root.getFirstChildWithName(qProperties);
            for(Iterator itr = nodeProperties.getChildrenWithName(qProperty); itr.hasNext(); ) {
                OMElement nodeProperty = (OMElement)itr.next();
                String name = nodeProperty.getAttributeValue(qName);
                if (name.equals(propName)) return nodeProperty.getText();
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        return null;
    }

    public Rule loadRule(String id) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);
            OMElement nodeRules = root.getFirstChildWithName(qRules);
            for(Iterator itr = nodeRules.getChildrenWithName(qRule); itr.hasNext(); ) {
                OMElement nodeRule = (OMElement)itr.next();
                String _id = nodeRule.getAttributeValue(qId);
                if (_id.equals(id)) {
                    String name = nodeRule.getAttributeValue(qName);
                    String alias = nodeRule.getAttributeValue(qAlias);
                    byte ruleType = Byte.parseByte(nodeRule.getAttributeValue(qRuleType));
                    String isOcc = nodeRule.getAttributeValue(qIsOcc);
                    String isAcc = nodeRule.getAttributeValue(qIsAcc);
                    String isVrtarget = nodeRule.getAttributeValue(qIsVrtarget);
                    int returnCount = Integer.parseInt(nodeRule.getAttributeValue(qReturnCount));

                    Rule rule = new Rule(id, name, alias.length() == 0 ? EMPTY : alias,
                        0, ruleType, EMPTY, false,
                        Boolean.parseBoolean(isOcc), Boolean.parseBoolean(isAcc), Boolean.parseBoolean(isVrtarget),
                        returnCount);

                    OMElement nodeReturns = nodeRule.getFirstChildWithName(qReturns);
                    byte[] returnTypes = new byte[returnCount];
                    int i = 0;
                    for(Iterator itr1 = nodeReturns.getChildrenWithName(qReturn); itr1.hasNext(); ) {
                        OMElement nodeReturn = (OMElement)itr1.next();
                        returnTypes[i] = (byte)(nodeReturn.getAttributeValue(qType).charAt(0) - '0');
                        i++;
                    }
                    rule.setReturnTypes(returnTypes);

                    OMElement nodeVersions = nodeRule.getFirstChildWithName(qVersions);
                    for(Iterator itr1 = nodeVersions.getChildrenWithName(qVersion); itr1.hasNext(); ) {
                        OMElement nodeVersion = (OMElement)itr1.next();
                        short seq = Short.parseShort(nodeVersion.getAttributeValue(qSeq));
                        String date = nodeVersion.getAttributeValue(qDate);
                        boolean isError = Boolean.parseBoolean(nodeVersion.getAttributeValue(qIsError));
                        Version ver = new Version(rule, seq, date, isError, EMPTY, EMPTY);
                        OMElement nodeOptions = nodeVersion.getFirstChildWithName(qOptions);
                        if (nodeOptions != null) {
                            for(Iterator optionItr = nodeOptions.getChildrenWithName(qOption); optionItr.hasNext(); ) {
                                OMElement nodeOption = (OMElement)optionItr.next();
                                ver.setOption(nodeOption.getAttributeValue(qName), nodeOption.getText());
                            }
                        }
                        rule.addVersion(ver);
                    }
                    return rule;
                }
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        return null;
    }

    public Item loadItem(String id) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);
            OMElement nodeItems = root.getFirstChildWithName(qItems);
            for(Iterator itr = nodeItems.getChildrenWithName(qItem); itr.hasNext(); ) {
                OMElement nodeItem = (OMElement)itr.next();
                String _id = nodeItem.getAttributeValue(qId);
                if (_id.equals(id)) {
                    String name = nodeItem.getAttributeValue(qName);
                    String alias = nodeItem.getAttributeValue(qAlias);
                    String type = nodeItem.getAttributeValue(qType);
                    return new Item(id, name, alias.length() == 0 ? EMPTY : alias, (byte)(type.charAt(0) - '0'), (short)1);
                }
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        return null;
    }

    public DBInfo loadDBInfo(short id, String clazz) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);
            OMElement nodeDBInfos = root.getFirstChildWithName(qDBInfos);
            for(Iterator itr = nodeDBInfos.getChildrenWithName(qDBInfo); itr.hasNext(); ) {
                OMElement nodeDBInfo = (OMElement)itr.next();
                short _id = Short.parseShort(nodeDBInfo.getAttributeValue(qId));
                if (_id == id) {
                    String name = nodeDBInfo.getAttributeValue(qName);
                    StringBuilder connectString = new StringBuilder();
                    for(Iterator propItr = nodeDBInfo.getChildrenWithName(qProperty); propItr.hasNext(); ) {
                        OMElement nodeProperty = (OMElement)propItr.next();
                        String key = nodeProperty.getAttributeValue(qName);
                        String value = nodeProperty.getText();
                        if (connectString.length() > 0) connectString.append("\u0001");
                        connectString.append(key).append('=').append(value);
                    }
                    return new DBInfo(id, name, connectString.toString());
                }
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        return null;
    }

    private OMElement findVersion(OMElement root, String id, short _versionNo) {
        OMElement nodeRules = root.getFirstChildWithName(qRules);
        Iterator itr = nodeRules.getChildrenWithName(qRule);
        String versionNo = String.valueOf(_versionNo);
        while (itr.hasNext()) {
            OMElement nodeRule = (OMElement)itr.next();
            String _id = nodeRule.getAttributeValue(qId);
            if (_id.equals(id)) {
                OMElement nodeVersions = nodeRule.getFirstChildWithName(qVersions);
                Iterator itr1 = nodeVersions.getChildrenWithName(qVersion);
                while (itr1.hasNext()) {
                    OMElement nodeVersion = (OMElement)itr1.next();
                    String seq = nodeVersion.getAttributeValue(qSeq);
                    if (versionNo.equals(seq)) return nodeVersion;
                }
                throw new RuntimeException("Inexistent version. Rule ID: " + id + ", version no: " + versionNo);
            }
        }
        throw new RuntimeException("Inexistent rule. Rule ID: " + id);
    }

    private TableRule loadTableRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        TableRule tr = new TableRule();
        OMElement nodeTableRule = nodeVersion.getFirstChildWithName(qTableRule);
        short caseSeq = 1;
        for(Iterator itr = nodeTableRule.getChildrenWithName(qCase); itr.hasNext(); ) {
            OMElement nodeCase = (OMElement)itr.next();
            TableRule.Case aCase = tr.addCase(caseSeq, nodeCase.getFirstChildWithName(qText).getText());
            short condSeq = 1;
            for(Iterator condItr = nodeCase.getChildrenWithName(qCondition); condItr.hasNext(); ) {
                aCase.addCondition(condSeq, ((OMElement)condItr.next()).getText());
                condSeq++;
            }
            caseSeq++;
        }
        tr.pack();

        boolean disableTrace = this.disableTrace;

        Compiler compiler = CompilerSuite.createCompiler(repo);
        try {
            ArrayList cases = tr.cases;
            int sizeCase = cases.size();
            for(int i = 0; i < sizeCase; i++) {
                TableRule.Case aCase = (TableRule.Case)cases.get(i);
                compiler.compile(aCase.expr.text + ';');
                Instructions inst = compiler.getInstructions();
                if (disableTrace) aCase.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(new CAST(repo.getRuleType(id)));
                aCase.expr.data = inst.pack();

                ArrayList conditions = aCase.conditions;
                int sizeCondition = conditions.size();
                for(int j = 0; j < sizeCondition; j++) {
                    TableRule.Condition cond = (TableRule.Condition)conditions.get(j);
                    compiler.compile(cond.expr.text + ';');
                    inst = compiler.getInstructions();
                    if (disableTrace) cond.expr.text = null;
                    if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TOBOOLEAN);
                    cond.expr.data = inst.pack();
                }
            }
        } catch(RuleRuntimeException rre) {
            throw rre;
        } catch(Exception e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
        }
        return tr;
    }

    public TableRule loadTableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            return loadTableRule(repo, id, findVersion(getRootElement(in), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    private DBAccessRule loadDBAccessRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        OMElement nodeDBAccessRule = nodeVersion.getFirstChildWithName(qDBAccessRule);
        short dbinfoID = Short.parseShort(nodeDBAccessRule.getAttributeValue(qDBInfoID));
        boolean sqlOnly = Boolean.parseBoolean(nodeDBAccessRule.getAttributeValue(qSqlOnly));
        String sql = nodeDBAccessRule.getFirstChildWithName(qSql).getText();
        OMElement nodeDefaultExpression = nodeDBAccessRule.getFirstChildWithName(qDefaultExpression);
        boolean useDefault = nodeDefaultExpression != null;
        String defaultExpression = useDefault ? nodeDefaultExpression.getText() : EMPTY;
        OMElement nodeFetchRowMax = nodeDBAccessRule.getFirstChildWithName(qFetchRowMax);
        String fetchRowMax = nodeFetchRowMax == null ? EMPTY : nodeFetchRowMax.getText();
        DBAccessRule dr = new DBAccessRule(dbinfoID, sql, useDefault, defaultExpression, sqlOnly, fetchRowMax);

        boolean disableTrace = this.disableTrace;
        Compiler compiler = CompilerSuite.createCompiler(repo);
        try {
            if (dr.fetchRowMax.expr.text.length() > 0) {
                compiler.compile(dr.fetchRowMax.expr.text + ';');
                Instructions inst = compiler.getInstructions();
                if (disableTrace) dr.fetchRowMax.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TONUMBER);
                dr.fetchRowMax.expr.data = inst.pack();
            }

            Iterator itr = dr.sql.elements.iterator();
            while (itr.hasNext()) {
                DBAccessRule.SQLElement elem = (DBAccessRule.SQLElement)itr.next();
                if (elem.type != DBAccessRule.TEXT && elem.type != DBAccessRule.BIND) continue;
                compiler.compile(elem.expr.text + ';');
                Instructions inst = compiler.getInstructions();
                if (disableTrace) elem.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TOSTRING);
                elem.expr.data = inst.pack();
            }

            if (!dr.useDefault) return dr;
            compiler.compile(dr.defaultExpression.expr.text + ';');
            Instructions inst = compiler.getInstructions();
            if (disableTrace) dr.defaultExpression.expr.text = null;
            if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(new CAST(repo.getRuleType(id)));
            dr.defaultExpression.expr.data = inst.pack();
        } catch(RuleRuntimeException rre) {
            throw rre;
        } catch(Exception e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
        }
        return dr;
    }

    public DBAccessRule loadDBAccessRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            return loadDBAccessRule(repo, id, findVersion(getRootElement(in), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    private VariableRule loadVariableRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        boolean checkBranchList = this.checkBranchList;

        OMElement nodeVariableRule = nodeVersion.getFirstChildWithName(qVariableRule);
        String text = nodeVariableRule.getFirstChildWithName(qText).getText();
        OMElement nodeDefaultExpression = nodeVariableRule.getFirstChildWithName(qDefaultExpression);
        String defaultExpression = nodeDefaultExpression != null ? nodeDefaultExpression.getText() : EMPTY;
        VariableRule vr = new VariableRule(text, defaultExpression);
        if (checkBranchList) {
            OMElement nodeBranches = nodeVariableRule.getFirstChildWithName(qBranches);
            // A rule without branch rows is exported without the element, so its list is empty.
            Iterator itr = nodeBranches == null ? new ArrayList().iterator() : nodeBranches.getChildrenWithName(qBranch);
            while (itr.hasNext()) {
                vr.addBranch(((OMElement)itr.next()).getText());
            }
        }

        // Concatenates constant parts and item values into a string, starting from an empty one.
        V1Instructions instructions = (V1Instructions)CompilerSuite.create();
        List components = vr.components;
        if (components.isEmpty()) throw new CompileException("Variable rule condition text is empty!!!");
        instructions.addInstruction(PUSH.PUSH_S);
        instructions.addObject(EMPTY);

        Iterator itr = components.iterator();
        while (itr.hasNext()) {
            VariableRule.Component comp = (VariableRule.Component)itr.next();
            if (comp.type == VariableRule.CONSTANT) {
                instructions.addInstruction(PUSH.PUSH_S);
                instructions.addObject(comp.text);
                instructions.addInstruction(SUM.SUM_SS);
                continue;
            }
            Type itemType = repo.getItemType(comp.text);
            switch(itemType.getType()) {
                case Type.NUMBER:
                    instructions.addInstruction(ITEM.ITEM);
                    instructions.addObject(comp.text);
                    instructions.addInstruction(SUM.SUM_SN);
                    continue;
                case Type.STRING:
                    instructions.addInstruction(ITEM.ITEM);
                    instructions.addObject(comp.text);
                    instructions.addInstruction(SUM.SUM_SS);
                    continue;
                case Type.BOOLEAN:
                    throw new CompileException("Boolean items are not permitted for the variable rule.");
                default:
                    throw new SystemException("Undefined item data type. Item ID:" + comp.text + " type: " + itemType.getType());
            }
        }

        if (vr.useDefault) {
            boolean disableTrace = this.disableTrace;
            Compiler compiler = CompilerSuite.createCompiler(repo);
            compiler.compile(vr.defaultExpression.expr.text + ';', instructions.getContext());
            Instructions defInstructions = compiler.getInstructions();
            if (disableTrace) vr.defaultExpression.expr.text = null;
            defInstructions.addInstruction(new CAST(repo.getRuleType(id)));
            instructions.addInstruction(new VARIABLERULE(id, defInstructions.count(), checkBranchList));
            instructions.appendInstructions(defInstructions);
        } else {
            instructions.addInstruction(new VARIABLERULE(id, 0, checkBranchList));
        }

        vr.data = instructions.pack();
        return vr;
    }

    public VariableRule loadVariableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            return loadVariableRule(repo, id, findVersion(getRootElement(in), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    public SAPRFCRule loadSAPRFCRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        throw new InvalidOperationException("SAP RFC is not supported.");
    }

    private LoopRule loadLoopRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        OMElement nodeLoopRule = nodeVersion.getFirstChildWithName(qLoopRule);
        OMElement nodeCount = nodeLoopRule.getFirstChildWithName(qCount);
        String count = nodeCount != null ? nodeCount.getText() : EMPTY;
        LoopRule lr = new LoopRule(count, nodeLoopRule.getFirstChildWithName(qResult).getText());

        OMElement nodeItems = nodeLoopRule.getFirstChildWithName(qItems);
        Iterator itr = nodeItems.getChildrenWithName(qItem);
        while (itr.hasNext()) {
            OMElement nodeItem = (OMElement)itr.next();
            lr.addItem(nodeItem.getAttributeValue(qId), nodeItem.getText());
        }

        boolean disableTrace = this.disableTrace;
        Compiler compiler = CompilerSuite.createCompiler(repo);
        try {
            if (lr.count.expr.text.length() > 0) {
                compiler.compile(lr.count.expr.text + ';');
                Instructions inst = compiler.getInstructions();
                if (disableTrace) lr.count.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TONUMBER);
                lr.count.expr.data = inst.pack();
            }

            Iterator itemItr = lr.items.iterator();
            while (itemItr.hasNext()) {
                LoopRule.Item item = (LoopRule.Item)itemItr.next();
                compiler.compile(item.expr.text + ';');
                Instructions inst = compiler.getInstructions();
                if (disableTrace) item.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(new CAST(repo.getItemType(item.id)));
                item.expr.data = inst.pack();
            }

            compiler.compile(lr.result.expr.text + ';');
            Instructions inst = compiler.getInstructions();
            if (disableTrace) lr.result.expr.text = null;
            if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(new CAST(repo.getRuleType(id)));
            lr.result.expr.data = inst.pack();
        } catch(RuleRuntimeException rre) {
            throw rre;
        } catch(Exception e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
        }
        return lr;
    }

    public LoopRule loadLoopRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            return loadLoopRule(repo, id, findVersion(getRootElement(in), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    private CallbackRule loadCallbackRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        OMElement nodeCallbackRule = nodeVersion.getFirstChildWithName(qCallbackRule);
        String serviceName = nodeCallbackRule.getAttributeValue(qServiceName);
        CallbackRule cbr = new CallbackRule(serviceName, (short)0);

        OMElement nodeInputs = nodeCallbackRule.getFirstChildWithName(qInputs);
        OMElement nodeOutputs = nodeCallbackRule.getFirstChildWithName(qOutputs);

        Iterator itr = nodeInputs.getChildrenWithName(qInput);
        while (itr.hasNext()) {
            OMElement nodeInput = (OMElement)itr.next();
            cbr.addInputParam(nodeInput.getAttributeValue(qName), nodeInput.getText());
        }

        for(Iterator outputItr = nodeOutputs.getChildrenWithName(qOutput); outputItr.hasNext(); ) {
            cbr.addOutputParam(((OMElement)outputItr.next()).getText());
        }

        boolean disableTrace = this.disableTrace;
        Compiler compiler = CompilerSuite.createCompiler(repo);
        try {
            for(Iterator inputItr = cbr.inputs.iterator(); inputItr.hasNext(); ) {
                CallbackRule.InputParam param = (CallbackRule.InputParam)inputItr.next();
                compiler.compile(param.expr.text + ';');
                param.expr.data = compiler.getInstructions().pack();
                if (disableTrace) param.expr.text = null;
                if (compiler.getExpressionType().getType() == Type.UNKNOWN) throw new CompileException("Unsupported type for the input parameter for a callback rule. Param name: " + param.name);
            }
        } catch(RuleRuntimeException rre) {
            throw rre;
        } catch(Exception e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
        }
        return cbr;
    }

    public CallbackRule loadCallbackRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream is = null;
        try {
            is = getXMLAsStream();
            return loadCallbackRule(repo, id, findVersion(getRootElement(is), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (is != null) try { is.close(); } catch(IOException e) {}
        }
    }

    private FlowRule loadFlowRule(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        OMElement nodeFlowRule = nodeVersion.getFirstChildWithName(qFlowRule);
        FlowRule fr = new FlowRule();
        for(Iterator itr = nodeFlowRule.getChildrenWithName(qNode); itr.hasNext(); ) {
            OMElement nodeNode = (OMElement)itr.next();
            int nodeId = Integer.parseInt(nodeNode.getAttributeValue(qId));
            byte type = (byte)(nodeNode.getAttributeValue(qType).charAt(0) - '0');
            switch(type) {
                case FlowRule.START:
                    fr.addStartNode(nodeId, Integer.parseInt(nodeNode.getFirstChildWithName(qNextRef).getText()));
                    continue;
                case FlowRule.ARROW:
                    byte arrowType = (byte)(nodeNode.getFirstChildWithName(qArrowType).getText().charAt(0) - '0');
                    int nextId = Integer.parseInt(nodeNode.getFirstChildWithName(qNextRef).getText());
                    if (arrowType == 0) {
                        fr.addArrowNode(nodeId, nextId, (byte)0, EMPTY);
                        continue;
                    }
                    String text = nodeNode.getFirstChildWithName(qText).getText();
                    fr.addArrowNode(nodeId, nextId, arrowType, text.length() == 0 ? EMPTY : text);
                    continue;
                case FlowRule.CONDITION:
                    FlowRule.ConditionNode condNode = fr.addConditionNode(nodeId, nodeNode.getFirstChildWithName(qText).getText());
                    for(Iterator nextItr = nodeNode.getChildrenWithName(qNextRef); nextItr.hasNext(); ) {
                        condNode.addNextNode(Integer.parseInt(((OMElement)nextItr.next()).getText()));
                    }
                    continue;
                case FlowRule.RETURN:
                    FlowRule.ReturnNode retNode = fr.addReturnNode(nodeId, Integer.parseInt(nodeNode.getFirstChildWithName(qNextRef).getText()));
                    for(Iterator textItr = nodeNode.getChildrenWithName(qText); textItr.hasNext(); ) {
                        retNode.addResult(((OMElement)textItr.next()).getText());
                    }
                    continue;
                case FlowRule.JOINT:
                    fr.addJointNode(nodeId, Integer.parseInt(nodeNode.getFirstChildWithName(qNextRef).getText()));
                    continue;
            }
        }
        fr.constructNodeRelation();

        boolean disableTrace = this.disableTrace;
        Compiler compiler = CompilerSuite.createCompiler(repo);
        try {
            for(Iterator flowNodeItr = fr.getNodes().iterator(); flowNodeItr.hasNext(); ) {
                FlowRule.Node node = (FlowRule.Node)flowNodeItr.next();
                switch(node.nodetype) {
                    case FlowRule.ARROW:
                        if (((FlowRule.ArrowNode)node).type == 2) {
                            compiler.compile(((FlowRule.ArrowNode)node).expr.text + ';');
                            Instructions inst = compiler.getInstructions();
                            if (disableTrace) ((FlowRule.ArrowNode)node).expr.text = null;
                            if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TOBOOLEAN);
                            ((FlowRule.ArrowNode)node).expr.data = inst.pack();
                        }
                        continue;
                    case FlowRule.CONDITION:
                        if (((FlowRule.ConditionNode)node).expr.text.length() > 0) {
                            compiler.compile(((FlowRule.ConditionNode)node).expr.text + ';');
                            Instructions inst = compiler.getInstructions();
                            if (disableTrace) ((FlowRule.ConditionNode)node).expr.text = null;
                            if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(CAST.TOBOOLEAN);
                            ((FlowRule.ConditionNode)node).expr.data = inst.pack();
                        }
                        continue;
                    case FlowRule.RETURN:
                        ArrayList results = ((FlowRule.ReturnNode)node).results;
                        int size = results.size();
                        for(int i = 0; i < size; i++) {
                            Expression expr = (Expression)results.get(i);
                            compiler.compile(expr.text + ';');
                            Instructions inst = compiler.getInstructions();
                            if (disableTrace) expr.text = null;
                            if (compiler.getExpressionType().getType() == Type.UNKNOWN) inst.addInstruction(new CAST(repo.getRuleType(id)));
                            expr.data = inst.pack();
                        }
                        continue;
                }
            }
        } catch(RuleRuntimeException rre) {
            throw rre;
        } catch(Exception e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
        }
        return fr;
    }

    public FlowRule loadFlowRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
        InputStream in = null;
        try {
            in = getXMLAsStream();
            return loadFlowRule(repo, id, findVersion(getRootElement(in), id, versionNo));
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
    }

    private Object loadDecisionTable(IRepository repo, String id, OMElement nodeVersion) throws RuleRuntimeException {
        RuleSuite rs = RuleSuiteManager.get(8);
        Object ruleData = LoadFromXML.loadDecisionTableRule(repo, id, nodeVersion);
        Compiler compiler = CompilerSuite.createCompiler(repo);
        return rs.compile(compiler, ruleData, this.disableTrace);
    }

    public Object loadCustomRule(IRepository repo, int ruleType, Version version) throws RuleRuntimeException {
        Object customRuleObj;
        String id = version.getRule().getID();
        InputStream in = null;
        try {
            in = getXMLAsStream();
            switch(ruleType) {
                case 6:
                    customRuleObj = loadCallbackRule(repo, id, findVersion(getRootElement(in), id, version.getVersionNo()));
                    break;
                case 8:
                    customRuleObj = loadDecisionTable(repo, id, findVersion(getRootElement(in), id, version.getVersionNo()));
                    break;
                default:
                    throw new com.vallevex.innorulesj.exceptions.RuntimeException("Unsupported rule type: " + ruleType);
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        return customRuleObj;
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public void setProperty(Properties props) {
        this.props.putAll(props);
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defValue) {
        return props.getProperty(key, defValue);
    }

    public void setOption(String key, Object value) {
        options.put(key, value);
    }

    public void setOptions(Map map) {
        options.putAll(map);
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public String queryRuleID(String code, int codetype) throws RuleRuntimeException {
        throw new ConfigurationException("Deferred loading is not supported for the XML loader.");
    }

    public String queryItemID(String code, int codetype) throws RuleRuntimeException {
        throw new ConfigurationException("Deferred loading is not supported for the XML loader.");
    }

    public void loadRuleReturns(String id, String[] names, String[] aliases) throws RuleRuntimeException {
        boolean loadName = names != null, loadAlias = aliases != null;
        int returnCount = loadName ? names.length : loadAlias ? aliases.length : 0;
        if (returnCount == 0) return;

        InputStream in = null;
        try {
            in = getXMLAsStream();
            OMElement root = getRootElement(in);
            OMElement nodeRules = root.getFirstChildWithName(qRules);
            Iterator itr = nodeRules.getChildrenWithName(qRule);
            while (itr.hasNext()) {
                OMElement nodeRule = (OMElement)itr.next();
                String _id = nodeRule.getAttributeValue(qId);
                if (_id.equals(id)) {
                    OMElement nodeReturns = nodeRule.getFirstChildWithName(qReturns);
                    int i = 0;
                    for(Iterator itr1 = nodeReturns.getChildrenWithName(qReturn); itr1.hasNext(); i++) {
                        OMElement nodeReturn = (OMElement)itr1.next();
                        String rAlias = nodeReturn.getAttributeValue(qAlias);
                        if (loadName) names[i] = nodeReturn.getAttributeValue(qName);
                        if (loadAlias) aliases[i] = rAlias.length() == 0 ? EMPTY : rAlias;
                    }
                    return;
                }
            }
        } catch(IOException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("IOException while opening rule XML: " + e.getMessage(), e);
        } catch(URISyntaxException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("Invalid rule XML URI: " + e.getMessage(), e);
        } catch(XMLStreamException e) {
            throw new com.vallevex.innorulesj.exceptions.RuntimeException("XML exception while opening rule XML: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch(IOException e) {}
        }
        throw new com.vallevex.innorulesj.exceptions.RuntimeException("Return information not found. Rule ID: " + id);
    }
}
