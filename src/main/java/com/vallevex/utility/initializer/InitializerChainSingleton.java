package com.vallevex.utility.initializer;

import com.vallevex.common.util.SystemPropertyConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Facade to a singleton instance of {@link InitializerChain}. {@link InitializerChainSingleton} is single class who gives instance of InitializerChain to developer.
 * 
 */
public class InitializerChainSingleton {

    private final static Logger logger = Logger.getLogger(InitializerChainSingleton.class);

    private static final InitializerChain theOne = new InitializerChain();

    /**
     * Set only by initializeOnce(); the other initialize methods neither check nor set it.
     */
    private static volatile boolean initialized = false;

    private InitializerChainSingleton() {
    }

    public static InitializerChain get() {
        return theOne;
    }

    /**
     * initialize chain for singleton once
     * 
     * @param configName
     *            설정 파일 이름 (확장자 제외)
     */
    public static void initializeOnce(String configName) throws Exception {
        if (initialized) return;
        // The lock is on InitializerChain.class, so every caller of initializeOnce() shares it.
        synchronized (InitializerChain.class) {
            if (initialized) return;
            initialize(configName);
            initialized = true;
        }
    }

    /**
     * 외부 환경설정으로 초기화를 진행합니다.
     * 
     * @param configPath
     *            설정 파일이 있는 URL 또는 "classpath:"로 시작하는 경로
     * @param configName
     *            설정 파일 이름 (확장자 제외). null 또는 빈 값이면 "innorules"
     * @param props
     *            configName 변환에 사용할 값들
     */
    public static void initialize(String configPath, String configName, Properties props) throws Exception {
        // System properties act as live defaults here and are not copied.
        if (props == null) props = new Properties(System.getProperties());
        if (configName == null)
            configName = "innorules";
        else {
            configName = SystemPropertyConverter.convert(configName, props);
            // A name that converts to an empty string also falls back to the default.
            if (configName.length() == 0) configName = "innorules";
        }

        if (logger.isEnabledFor(Level.INFO)) {
            logger.info("Rule module configuration path: " + configPath + ", configuration name: " + configName);
        }

        Reader reader;
        if (configPath.startsWith("classpath:")) {
            String url;
            int start = "classpath:".length();
            // A path without any '/' names the root of the class path.
            int slash = Math.max(configPath.lastIndexOf('/'), start - 1);
            // Without a trailing slash, the part after the last '/' is dropped. Example:
            // "classpath:conf/app.xml" with name "rules" gives "conf/rules.xml", and so does
            // "classpath:conf/".
            if (slash != configPath.length() - 1) {
                url = new StringBuilder(64).append(configPath.substring(start, slash + 1)).append(configName).append(".xml").toString();
            } else {
                url = new StringBuilder(64).append(configPath.substring(start)).append(configName).append(".xml").toString();
            }

            InputStream in = InitializerChainSingleton.class.getClassLoader().getResourceAsStream(url);
            if (in == null) {
                throw new Exception(MessageFormat.format("Cannot load resource ''{0}'' from the classloader.", url));
            }
            // Uses the platform default charset.
            reader = new InputStreamReader(in);
        } else {
            URL url = null;
            try {
                URL path = new URL(configPath);
                // Resolved relative to configPath, so its last segment is replaced unless it ends
                // with '/'.
                url = new URL(path, configName + ".xml");
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
            } catch (MalformedURLException e) {
                throw new Exception(MessageFormat.format("config-path ''{0}'' or config-name ''{1}'' is malformed url. {2}",
                        configPath, configName, e.getMessage()), e);
            } catch (IOException e) {
                throw new Exception(MessageFormat.format("Exception while opening configuration file ''{0}''. {1}", url.toString(),
                        e.getMessage()), e);
            }
        }

        try {
            // Passes null, so initializers receive a copy of the system properties, not the props
            // used above.
            theOne.initialize(reader, null);
        } finally {
            try {
                // Close errors are ignored so they cannot hide the outcome of initialize().
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 초기화를 진행합니다.
     * 
     * @param configName
     *            설정 파일 이름 (확장자 제외)
     */
    public static void initialize(String configName) throws Exception {
        initialize(configName, (Properties) null);
    }

    public static void initialize(String configName, Properties props) throws Exception {
        // Resolved under the vallevex.home property, or the working directory if it is unset. A
        // null configName gives "null.xml".
        File file = new File(System.getProperty("vallevex.home", "."), configName + ".xml");
        Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
            theOne.initialize(reader, props);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 환경초기화를 해제합니다.
     */
    public static void destroy() {
        theOne.destroy();
    }
}
