/*
 * Runs ProcessRunJarLoader.load on a folder named by bp.process.import.path, filled with jars that
 * each hold a single empty marker entry, and checks the result through resources visible on the
 * shared ExtClassLoader. Type 1 is expected to add every jar, grant permissions and install the
 * shared loader as context loader. Other types keep, per base name, only the key_V<n>_AIProcess
 * jar with the highest version and move the rest into a bak subfolder. Because the loader is
 * process-wide, added jars stay between tests, so each test uses its own entry prefix.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bmg.bcof.cmpt.boot.hotload.util.ExtClassLoaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessRunJarLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void jar(File dir, String name, String entry) throws IOException {
        // One empty entry is enough for getResource on the loader to prove the jar was added.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.putNextEntry(new JarEntry(entry));
        }
    }

    private static void load(File dir, String type) throws Exception {
        System.setProperty("bp.process.import.path", dir.getPath());
        new ProcessRunJarLoader().load(type);
    }

    @Test
    public void type1LoadsEveryFileWithPermissions() throws Exception {
        File dir = tmp.newFolder();
        jar(dir, "x.jar", "type1/x.txt");
        // A versioned name is also expected to load under type 1, which applies no version
        // selection.
        jar(dir, "y_V1_AIProcess.jar", "type1/y.txt");
        load(dir, "1");
        assertNotNull(ExtClassLoaderUtil.getClassLoader().getResource("type1/x.txt"));
        assertNotNull(ExtClassLoaderUtil.getClassLoader().getResource("type1/y.txt"));
        // Others-execute shows permission granted to all users, as FileUtil.permission does; the
        // check needs a POSIX file system.
        assertTrue(Files.getPosixFilePermissions(new File(dir, "x.jar").toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
        assertEquals(ExtClassLoaderUtil.getClassLoader(), Thread.currentThread().getContextClassLoader());
    }

    @Test
    public void otherTypeLoadsOnlyTheHighestVersionAndBacksUpTheOthers() throws Exception {
        File dir = tmp.newFolder();
        // Written in the order 2, 10, 9, 1; keeping 10 shows numeric comparison, since as text 9
        // would sort above 10.
        for (int version : new int[]{2, 10, 9, 1}) {
            jar(dir, "a_V" + version + "_AIProcess.jar", "head/a" + version + ".txt");
        }
        // A group holding a single jar keeps it, even at version 0.
        jar(dir, "b_V0_AIProcess.jar", "head/b0.txt");
        // This name does not fit the _V<n>_AIProcess pattern, so despite its 11 it is expected to
        // be neither loaded nor moved.
        jar(dir, "a_AIProcess_V11.jar", "head/a11.txt");
        load(dir, "0");
        ClassLoader loader = ExtClassLoaderUtil.getClassLoader();
        assertNotNull(loader.getResource("head/a10.txt"));
        assertNotNull(loader.getResource("head/b0.txt"));
        for (int version : new int[]{1, 2, 9}) {
            assertNull(loader.getResource("head/a" + version + ".txt"));
            assertTrue(new File(dir, "bak/a_V" + version + "_AIProcess.jar").exists());
        }
        assertNull(loader.getResource("head/a11.txt"));
        assertTrue(new File(dir, "a_AIProcess_V11.jar").exists());
    }
}
