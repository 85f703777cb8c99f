/*
 * Builds and tears down a set of Initializer objects from an XML configuration. initialize() first
 * instantiates the classes named under an initializers element as samples. It then hands every
 * other child of the root to a fresh instance of the first sample whose acceptsTag() accepts that
 * tag, calling configure() in document order. Each configured HttpServiceInitializer whose element
 * has a service-path attribute is registered in a PathTree, which InitializerChainServlet queries
 * through getPathNode(). Log output is captured by a MemoryAppender and kept as the event list,
 * and destroy() releases the initializers in reverse order.
 */
package com.vallevex.utility.initializer;

import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

/**
 * Initializer 구현체 목록과 xml 설정파일을 InitializerChain에 등록시키면 Initializer의
 * {@link Initializer#acceptsTag(String)}를 호출하여 해당되는 Initializer을 찾아 설정파일을
 * 전달한다.
 */
public class InitializerChain {

    /**
     * log4j의 loglog를 제어하는 시스템 프로퍼티 이름
     */
    public static final String SYSPROPNAME_LOGLOGQUIETMODE = "loglog.quietmode";

    private final static Logger logger = Logger.getLogger(InitializerChain.class);

    /**
     * initialize() 과정에서 기록된 로그 목록. destroy() 후에는 null이 된다.
     */
    private List<InitializationEvent> initEvents;

    /**
     * Prototypes used only for acceptsTag() and for their class; they are never configured
     * themselves. The list grows across initialize() calls and is emptied only by destroy().
     */
    private final ArrayList<Initializer> samples = new ArrayList<Initializer>();

    private final ArrayList<Initializer> initialized = new ArrayList<Initializer>();

    /**
     * Set only when initialize() finishes without an exception, replacing any earlier tree;
     * destroy() sets it to null.
     */
    private PathTree paths;

    /**
     * 외부에 노출한 Initializer 목록 추가.
     */
    public void addInitializer(Initializer initializer) {
        samples.add(initializer);
    }

    /**
     * 전달받은 설정정보를 읽어 각 태그를 받아들이는 Initializer로 설정을 적용한다.
     * 
     * @param reader
     *            설정파일을 가리킨다.
     * @param props
     *            각 Initializer의 configure()에 전달할 값들. null이면 시스템 프로퍼티를 사용한다.
     */
    synchronized public void initialize(Reader reader, Properties props) throws Exception {
        // Attached to this class's logger for the whole call, so messages logged here are recorded
        // under the current module name, which is the root tag outside configure().
        MemoryAppender myLogger = new MemoryAppender();
        myLogger.activateOptions();
        logger.addAppender(myLogger);

        // log4j 내부 로그의 quiet mode 설정
        String quiet = System.getProperty(SYSPROPNAME_LOGLOGQUIETMODE);
        if (quiet != null) {
            LogLog.setQuietMode(quiet.equalsIgnoreCase("true"));
        }

        // A copy, so changes an initializer makes to props do not reach the system properties.
        if (props == null) {
            props = new Properties();
            props.putAll(System.getProperties());
        }

        QName qServicePath = new QName("service-path");
        // This local list shadows the field and holds only this call's initializers until the
        // whole document succeeds. On failure the finally block can then destroy exactly these,
        // leaving earlier ones alone.
        ArrayList<Initializer> initialized = new ArrayList<Initializer>();
        PathTree paths = new PathTree();

        try {
            XMLStreamReader parser = XMLInputFactory.newInstance().createXMLStreamReader(reader);
            StAXOMBuilder builder = new StAXOMBuilder(parser);
            OMElement nodeRoot = builder.getDocumentElement();

            String rootTag = nodeRoot.getLocalName();
            myLogger.setCurrentModule(rootTag);
            if (logger.isEnabledFor(Level.INFO)) logger.info("Initializing innorules modules...");

            // Initializers 노드가 있다면
            OMElement nodeInitializers = nodeRoot.getFirstChildWithName(new QName("initializers"));
            if (nodeInitializers != null) {
                // Initializer 클래스를 생성하여 샘플로 등록
                Iterator itr = nodeInitializers.getChildrenWithName(new QName("initializer"));
                while (itr.hasNext()) {
                    OMElement nodeInitializer = (OMElement) itr.next();
                    String clazz = nodeInitializer.getText().trim();
                    // Blank entries are skipped. A class that cannot be loaded, instantiated or
                    // cast is logged and left out, and reading continues.
                    if (clazz.length() > 0) {
                        try {
                            samples.add((Initializer) Class.forName(clazz).newInstance());
                        } catch (Exception e) {
                            if (logger.isEnabledFor(Level.ERROR)) logger.error(MessageFormat
                                    .format("Cannot instantiate the initializer class ''{0}'': {1}", clazz, e.getMessage()),
                                    e);
                        }
                    }
                }
            }

            Iterator itr = nodeRoot.getChildElements();
            while (itr.hasNext()) {
                OMElement node = (OMElement) itr.next();
                String tag = node.getLocalName();
                Initializer initializer = null;

                if ("initializers".equals(tag)) {
                    continue;
                }

                // 태그를 받아들이는 초기화 모듈을 찾는다.
                Iterator<Initializer> itr1 = samples.iterator();
                // The first accepting sample in list order wins. If a new instance of its class
                // cannot be created, the loop goes on, and a later accepting sample may be used
                // instead.
                while (itr1.hasNext()) {
                    Initializer sample = itr1.next();
                    if (sample.acceptsTag(tag)) {
                        try {
                            // 샘플과 같은 클래스의 새 인스턴스를 만든다.
                            initializer = (Initializer) sample.getClass().newInstance();
                        } catch (Exception e) {
                            if (logger.isEnabledFor(Level.ERROR)) logger.error(
                                    MessageFormat.format("Cannot instantiate the initializer class ''{0}'': {1}", sample
                                            .getClass(), e.getMessage()), e);
                            initializer = null;
                            continue;
                        }
                        break;
                    }
                }

                if (initializer == null) {
                    if (logger.isEnabledFor(Level.WARN)) logger.warn(MessageFormat.format(
                            "No initialzier for the tag ''{0}''.", tag));
                    continue;
                }

                // Initialize
                if (logger.isEnabledFor(Level.INFO)) logger.info(MessageFormat.format(
                        "Applying the configuration ''{0}'' using rule module ''{1}''...", tag, initializer.getClass()
                                .getName()));
                // Attaching the appender to the initializer's class logger captures what it logs
                // during configure(), labelled with the tag. The finally block detaches it and
                // restores the root tag whether configure() returns or throws.
                Logger initializerLogger = Logger.getLogger(initializer.getClass().getName());
                try {
                    myLogger.setCurrentModule(tag);
                    initializerLogger.addAppender(myLogger);
                    initializer.configure(node, props);
                } catch (Exception e) {
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(MessageFormat.format(
                            "Applying configuration ''{0}'' failed: {1}", tag, e.getMessage()), e);
                    // Rethrown, so the first failing element aborts the call and later elements
                    // are not configured.
                    throw e;
                } finally {
                    initializerLogger.removeAppender(myLogger);
                    myLogger.setCurrentModule(rootTag);
                }
                // Added only after configure() returns, so a failing initializer is not destroyed
                // by this chain.
                initialized.add(initializer);

                String servicePath = node.getAttributeValue(qServicePath);
                if (servicePath != null) {
                    if (!(initializer instanceof HttpServiceInitializer)) {
                        if (logger.isEnabledFor(Level.WARN))
                            logger
                                    .warn("Service path is specified, but the initializer is not a instance of HttpServiceInitializer: "
                                            + tag);
                    } else {
                        // Normalized to one leading slash and no trailing slash: "svc/" becomes
                        // "/svc", while "/" becomes the empty string and is rejected below.
                        if (!servicePath.startsWith("/")) servicePath = '/' + servicePath;
                        if (servicePath.endsWith("/")) servicePath = servicePath.substring(0, servicePath.length() - 1);
                        if (servicePath.length() == 0) {
                            if (logger.isEnabledFor(Level.WARN)) logger.warn("Empty service path: " + tag);
                        } else if (!paths.add(servicePath, (HttpServiceInitializer) initializer) && logger.isEnabledFor(Level.WARN)) {
                            logger.warn("Duplicated service path: " + servicePath);
                        }
                    }
                }

                if (logger.isEnabledFor(Level.INFO)) logger.info(MessageFormat.format(
                        "Applying the configuration ''{0}'' has been completed.", tag));
            }

            // Commit point: clearing the local list tells the finally block there is nothing to
            // roll back.
            this.initialized.addAll(initialized);
            initialized.clear();
            this.paths = paths;

            if (logger.isEnabledFor(Level.INFO)) logger.info("All Innorules module initialization processes has been completed.");
        } finally {
            // Non-empty only when an exception escaped. In that case this call's initializers are
            // destroyed newest first.
            if (initialized.size() > 0) {
                destroy(initialized);
            }
            logger.removeAppender(myLogger);
            // Kept even after a failure, so getInitializationEvents() still returns what was
            // logged.
            this.initEvents = myLogger.getEvents();

            // Back to log4j's default, which is not quiet.
            if (quiet != null) {
                LogLog.setQuietMode(false);
            }
        }
    }

    /**
     * Samples are cleared too, so a later initialize() sees only samples added afterwards or
     * listed in its own document.
     */
    synchronized public void destroy() {
        if (logger.isEnabledFor(Level.INFO)) logger.info("Destroying Innorules modules...");

        paths = null;
        destroy(initialized);
        initialized.clear();
        samples.clear();

        if (logger.isEnabledFor(Level.INFO)) logger.info("Innorules module destroying processes has been completed.");
        this.initEvents = null;
    }

    public List<InitializationEvent> getInitializationEvents() {
        return initEvents;
    }

    /**
     * Walks backwards, so each initializer is released before any that was configured earlier.
     */
    private void destroy(ArrayList<Initializer> initialized) {
        for (int i = initialized.size() - 1; i >= 0; i--) {
            initialized.get(i).destroy();
        }
    }

    /**
     * paths is non-null only between a successful initialize() and destroy().
     */
    PathTree.PathNode getPathNode(String path) {
        return paths.search(path);
    }

}
