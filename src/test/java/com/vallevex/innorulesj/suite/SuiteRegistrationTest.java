/*
 * Tests two initializers configured from small XML elements built with Axiom.
 * RuleSuitesInitializer registers rule suites in RuleSuiteManager by type and removes them on
 * destroy or when configuration fails. UserDefinedFunctionLoader finds user-defined function
 * classes by package and by class name and registers them in UserDefinedFunctionManager by name.
 * The last test repeats the package scan in a separate class loader whose test classes are reached
 * through a path that contains a space.
 */
package com.vallevex.innorulesj.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite;
import com.vallevex.innorulesj.suite.udf.UserDefinedFunctionManager;
import com.vallevex.innorulesj.suite.udftest.Twice;
import com.vallevex.utility.initializer.impl.RuleSuitesInitializer;
import com.vallevex.utility.initializer.impl.UserDefinedFunctionLoader;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.junit.Test;

public class SuiteRegistrationTest {

    /**
     * Parses the text into the element that configure expects.
     */
    private static OMElement xml(String text) throws Exception {
        return new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(text))).getDocumentElement();
    }

    @Test
    public void ruleSuitesAreRegisteredByTypeAndRemovedAgain() throws Exception {
        RuleSuitesInitializer initializer = new RuleSuitesInitializer();
        initializer.configure(xml("<rule-suites><rule-suite class='" + DecisionTableSuite.class.getName() + "'/></rule-suites>"), new Properties());
        assertNotNull(RuleSuiteManager.get(8));
        initializer.destroy();
        assertNull(RuleSuiteManager.get(8));

        try {
            // The first suite is registered before the unknown class fails, and the check after
            // the catch shows it was taken back out.
            new RuleSuitesInitializer().configure(xml("<rule-suites><rule-suite class='" + DecisionTableSuite.class.getName()
                    + "'/><rule-suite class='no.such.Suite'/></rule-suites>"), new Properties());
            fail();
        } catch (Exception e) {
            assertEquals("Rule suite class not found: no.such.Suite", e.getMessage());
        }
        // the suites of a failed configuration are taken back
        assertNull(RuleSuiteManager.get(8));
    }

    @Test
    public void userDefinedFunctionsAreFoundByPackageAndClassOnce() throws Exception {
        // no include-subpackage attribute; the class is also listed, so its second add is refused
        new UserDefinedFunctionLoader().configure(xml("<user-defined-function><udf-package>" + Twice.class.getPackage().getName()
                + "</udf-package><udf-class>" + Twice.class.getName() + "</udf-class></user-defined-function>"), new Properties());
        // Twice is found once through the package scan; listing its class again is refused without
        // failing configure.
        assertEquals(Twice.class, UserDefinedFunctionManager.get().get("twice").getClass());
    }

    /**
     * Called in the class loader of the next test, where the test classes lie under a directory with a space.
     */
    public static boolean scan() throws Exception {
        // Runs inside the separate class loader, so its managers and Twice are fresh copies with
        // none of this loader's registrations.
        new UserDefinedFunctionLoader().configure(xml("<user-defined-function><udf-package>" + Twice.class.getPackage().getName()
                + "</udf-package></user-defined-function>"), new Properties());
        return UserDefinedFunctionManager.get().get("twice") != null;
    }

    @Test
    public void userDefinedFunctionsAreFoundUnderADirectoryWithASpace() throws Exception {
        File testClasses = new File(SuiteRegistrationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // A symbolic link named "test classes" points at the real directory, which puts a space in
        // the class path without copying files; creating it needs symlink permission.
        Path link = Files.createSymbolicLink(Files.createTempDirectory("udf").resolve("test classes"), testClasses.toPath());
        List<URL> urls = new ArrayList<URL>();
        urls.add(link.toUri().toURL());
        // The real test-classes directory is left out, so SuiteRegistrationTest and Twice can load
        // only through the link.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!new File(entry).equals(testClasses)) urls.add(new File(entry).toURI().toURL());
        // With the platform loader as parent, application classes are not delegated and are loaded
        // again from these URLs.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        try {
            // scan is invoked by reflection because the class loaded here is a different Class
            // from this test's.
            assertEquals(Boolean.TRUE, loader.loadClass(SuiteRegistrationTest.class.getName()).getMethod("scan").invoke(null));
        } finally {
            loader.close();
            // The link is deleted before its temporary directory, which must be empty to be
            // deleted.
            Files.delete(link);
            Files.delete(link.getParent());
        }
    }
}
