/*
 * Checks that Split cuts a file into suffixed parts of a given size and that Merge, given the
 * original path, rebuilds it byte for byte. With 2500 bytes and a size of 1000, the part with
 * suffix .2 holds the last 500 bytes and no .3 exists.
 */
package com.vallevex.utility.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitMergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergeGivesBackTheBytesThatSplitCut() throws Exception {
        byte[] data = new byte[2500];
        // A fixed seed makes the data the same on every run.
        new Random(7).nextBytes(data);
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), data);

        Split.main(new String[] { file.getPath(), "1000" });
        assertEquals(500, new File(file.getPath() + ".2").length());
        assertFalse(new File(file.getPath() + ".3").exists());
        // Deleting the original makes Merge rebuild the file from the parts alone.
        file.delete();

        Merge.main(new String[] { file.getPath() });
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }
}
