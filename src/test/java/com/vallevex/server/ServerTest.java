/*
 * Runs the standalone server in a child JVM with this test's class path, then reads its merged
 * output line by line to check the start and stop messages. One test sends a termination signal
 * once the server reports it has started and then waits for the destroy message and the exit. The
 * other names an unknown configuration and expects the error code and exit status 1. Both tests
 * force-kill the child in a finally block, so a failed assertion leaves no JVM running.
 */
package com.vallevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the standalone server as a user does, on the shipped conf/ folder.
 */
public class ServerTest {

    private static Process start(String name) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dvallevex.home=conf", "-cp", System.getProperty("java.class.path"), "com.vallevex.sysmon.Server", name);
        // Merging standard error into standard output lets readUntil see error texts such as
        // RS0106-E, and keeps the child from blocking on an error pipe that nobody reads.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * Reads the output until a line holds the text; the whole output read so far is returned.
     */
    private static String readUntil(BufferedReader in, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        // The loop also ends at end of stream, so if the child exits before printing the text, all
        // of its output is returned and the next assertion shows it.
        for (String line; (line = in.readLine()) != null;) {
            out.append(line).append('\n');
            if (line.contains(text)) break;
        }
        return out.toString();
    }

    @Test(timeout = 120000)
    public void startsTheChainAndStopsItOnTermination() throws Exception {
        Process p = start("innorules");
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        try {
            String out = readUntil(in, "The server has started");
            assertTrue(out, out.contains("All Innorules module initialization processes has been completed."));
            // SIGTERM, as Ctrl-C; Process.destroy() would close the output
            p.toHandle().destroy();
            out = readUntil(in, "destroying processes has been completed");
            assertTrue(out, out.contains("Innorules module destroying processes has been completed."));
            // With a timeout, waitFor returns false if the JVM has not exited within 60 s, so the
            // test fails instead of hanging.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // If the process has already exited this does nothing; otherwise it kills it.
            p.destroyForcibly();
        }
    }

    @Test(timeout = 120000)
    public void aMissingConfigurationFailsTheStart() throws Exception {
        Process p = start("no-such-configuration");
        try {
            String out = readUntil(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")), "RS0106-E");
            assertTrue(out, out.contains("RS0106-E"));
            assertEquals(1, p.waitFor());
        } finally {
            p.destroyForcibly();
        }
    }
}
