package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The license manager started as a new user starts it: from a folder made by install.sh, in a
 * child process whose dialogs StartAsUser answers.
 */
public class GuiStartTest {

    private static File install() throws Exception {
        File dir = Files.createTempDirectory("ezlminst").toFile();
        Process p = new ProcessBuilder("bash", "install.sh", dir.getPath()).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return dir;
    }

    private static ProgramRunner start(File dir, String keyFile) throws Exception {
        String cp = new File(dir, "ezlicmgr25.jar").getPath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        return ProgramRunner.runWith(dir, cp, "tests.StartAsUser", keyFile);
    }

    @Test
    public void freshFolderEndsAtTheConfigurationPromptsAndRefusesAKey() throws Exception {
        File dir = install();
        File key = new File(dir, "vendor.key");
        Files.write(key.toPath(), "ABCDEFGH12345678ABCDEFGH12345678".getBytes("UTF-8"));

        ProgramRunner r = start(dir, key.getPath());
        String out = r.out;
        assertEquals(out + r.err, 1, r.exitCode);
        int missing = out.indexOf("DIALOG Configuration Error|Your EasyLicenser configuration appears to be missing");
        int restore = out.indexOf("DIALOG Restore From Previous Backup?");
        int newKey = out.indexOf("DIALOG Start with new key?");
        int chooser = out.indexOf("DIALOG Recharge|chooser");
        int refused = out.indexOf("DIALOG Invalid Vendor License Key|The key you entered appears to be invalid");
        assertTrue(out, missing >= 0 && missing < restore && restore < newKey && newKey < chooser && chooser < refused);
        assertTrue(out, out.indexOf("DIALOG Restore From Previous Backup?", refused) > refused);
        assertFalse(new File(dir, "ezconfig").exists());
    }

    @Test
    public void aChangedGeneratorLibraryStopsTheStartWith0144() throws Exception {
        File dir = install();
        File lib = new File(dir, "lib/ezlicgen25.jar");
        File changed = new File(dir, "lib/changed.jar");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(lib));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry("extra.txt"));
            out.write("changed".getBytes("UTF-8"));
        }
        assertTrue(changed.renameTo(lib));

        ProgramRunner r = start(dir, "none.key");
        assertEquals(r.out + r.err, 1, r.exitCode);
        assertTrue(r.out, r.out.contains("DIALOG Installation Error|[0144] Your EasyLicenser installation appears to be corrupt."));
        assertFalse(r.out, r.out.contains("Configuration Error"));
    }
}
