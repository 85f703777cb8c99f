/*
 * Servlet that runs the singleton InitializerChain when the web application starts and destroys it
 * when the servlet is destroyed. In between, it forwards each request to the
 * HttpServiceInitializer stored at the deepest PathTree node that matches the request's path info.
 */
package com.vallevex.utility.initializer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 웹어플리케이션 기동시에 설정 정보를 읽어 Initializer를 기동한다.
 * 
 */
public class InitializerChainServlet extends HttpServlet {
    private static final long serialVersionUID = 6704932615812819420L;
    private final static Logger logger = Logger.getLogger(InitializerChainServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String configPath = config.getInitParameter("config-path");
        if (configPath == null) throw new ServletException("'config-path' init parameter was not set.");

        // 웹리소스 를 변환
        if (configPath.startsWith("/")) {
            // A path starting with '/' is a web resource and becomes a file URL of its real
            // location. The trailing '/' keeps the configuration name inside that directory when
            // it is resolved: "/WEB-INF/conf" yields "…/WEB-INF/conf/", and the default name then
            // resolves to "…/WEB-INF/conf/innorules.xml".
            try {
                configPath = new File(config.getServletContext().getRealPath(configPath)).toURI().toURL().toString();
                if (!configPath.endsWith("/")) configPath += "/";
            } catch (MalformedURLException e) {
                throw new ServletException(e.getMessage(), e);
            }
        }

        String configName = config.getInitParameter("config-name");

        // Failures are only logged and do not stop the servlet from starting.
        try {
            InitializerChainSingleton.initialize(configPath, configName, null);
        } catch (Exception e) {
            if (logger.isEnabledFor(Level.ERROR)) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void destroy() {
        InitializerChainSingleton.destroy();
        super.destroy();
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        // A request to the mapping itself has no path info and is looked up as the root.
        if (path == null) path = "/";
        PathTree.PathNode node = InitializerChainSingleton.get().getPathNode(path);

        // Only the deepest matching node is checked, not its ancestors, and an unmatched path ends
        // at the root.
        if (node.service == null) {
            throw new ServletException("No service is mapped.");
        }

        String relpath;
        // node.len is the length of the registered path, 4 for "/a/b", so "/a/b/c" leaves "/c".
        // Without a leading slash, "a/b/c" is one character shorter, and len - 1 gives the same
        // "/c".
        if (path.startsWith("/")) {
            relpath = path.substring(node.len);
        } else {
            relpath = path.substring(node.len - 1);
        }
        node.service.service(this.getServletConfig(), relpath, req, resp);
    }
}
