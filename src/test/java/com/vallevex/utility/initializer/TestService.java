/*
 * Initializer for the chain tests. It claims the echo, ok and fail tags, and keeps the text
 * attribute after expanding properties against env. As an HTTP service it writes that text, a
 * colon and the path it was given. On destroy it appends the text to a static list shared by all
 * instances, so tests can check the order.
 */
package com.vallevex.utility.initializer;

import com.vallevex.common.util.SystemPropertyConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Test initializer: "echo" answers its text and the relative path, "ok" records its destruction,
 * "fail" throws.
 */
public class TestService extends HttpServiceInitializer {
    static final List<String> destroyed = new ArrayList<String>();
    private String text;

    public boolean acceptsTag(String tag) {
        return tag.equals("echo") || tag.equals("ok") || tag.equals("fail");
    }

    public void configure(OMElement node, Properties env) throws Exception {
        // Throwing here makes the chain stop configuring and destroy the initializers it has
        // already set up.
        if (node.getLocalName().equals("fail")) throw new Exception("failed on purpose");
        text = SystemPropertyConverter.convert(node.getAttributeValue(new QName("text")), env);
    }

    public void destroy() {
        destroyed.add(text);
    }

    public void service(ServletConfig config, String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // For example, text "hello x" and path "/a/b" give "hello x:/a/b".
        resp.getWriter().print(text + ":" + path);
    }
}
