/*
 * Shows PropertiesInitializer turning Property elements from an XML stream into system properties,
 * expanding ${...} from existing system properties and using an empty string when a Property has
 * no Value.
 */
package com.vallevex.utility.properties;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PropertiesInitializerTest {

    @Test
    public void setsSystemPropertiesExpandedAndEmptyWithoutValue() throws Exception {
        // Set first, so ${test.props.base} in the Value expands to '/base/dir'.
        System.setProperty("test.props.base", "/base");
        String xml = "<conf><properties>"
                + "<Property><Name>test.props.dir</Name><Value>${test.props.base}/dir</Value></Property>"
                + "<Property><Name>test.props.empty</Name></Property>"
                + "</properties></conf>";
        PropertiesInitializer.initialize(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("/base/dir", System.getProperty("test.props.dir"));
        // A Property without a Value is still set, to the empty string.
        assertEquals("", System.getProperty("test.props.empty"));
    }
}
