package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vs.ezlicgen.KeyFiles;
import com.vs.ezlicrun.EzLicCustomLicenseInterface;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** jdemo, makelibdigest, jdemosecure, jdemoextapi and the CPU-count handler, run in child processes. */
public class KeyProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final String userDir = System.getProperty("user.dir");
    /**
     * Public key of the same password keyFile makes its keys with, so checks with it succeed.
     */
    private final String pub = PkCrypt.makePublicKey("secret1");

    @Before
    public void vendorLicence() throws Exception {
        KeyFiles.vendorConfig(tmp.newFolder("vendor"), 100, null);
    }

    @After
    public void restore() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * Writes one key per kind, in the given order, all for Prod1, password secret1 and user alice.
     */
    private File keyFile(String name, String... kinds) throws Exception {
        String[] keys = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++)
            keys[i] = KeyFiles.key("Prod1", "secret1", "alice", kinds[i]).getLicenseKey();
        File f = new File(tmp.getRoot(), name);
        KeyFiles.write(f, keys);
        return f;
    }

    @Test
    public void jdemoChecksEveryKeyAndReportsWrongProductOrKey() throws Exception {
        // Three keys, so each per-key message below must appear exactly three times.
        String file = keyFile("keys.txt", "timed:400", "metered:500", "cpu:4").getPath();
        ProgramRunner r = ProgramRunner.run(tmp.getRoot(), "jdemo", file, "alice", "Prod1", pub);
        assertEquals(r.out, 3, count(r.out, "License key validation successful"));
        assertTrue(r.out.contains("TIME LIMITED") && r.out.contains("Quota Value: 500") && r.out.contains("CPU Count"));

        r = ProgramRunner.run(tmp.getRoot(), "jdemo", file, "alice", "Prod2", pub);
        assertEquals(r.out, 3, count(r.out, "License key is for product 'Prod1', not 'Prod2'"));
        // A public key of a different password: every key is refused, not only the first.
        r = ProgramRunner.run(tmp.getRoot(), "jdemo", file, "alice", "Prod1", PkCrypt.makePublicKey("other"));
        assertEquals(r.out, 3, count(r.out, "not made with the given application password public key"));

        // The same contents under a name without an extension: jdemo goes by the name, not the
        // contents, and exits with 1.
        File bare = new File(tmp.getRoot(), "keys");
        Files.copy(new File(file).toPath(), bare.toPath());
        r = ProgramRunner.run(tmp.getRoot(), "jdemo", bare.getPath(), "alice");
        assertEquals(r.out + r.err, 1, r.exitCode);
        assertTrue(r.out, r.out.contains("*** Unknown file type.  Exiting ***"));
    }

    @Test
    public void makelibdigestAndJdemosecureCheckTheRuntimeJar() throws Exception {
        File lib = tmp.newFolder("lib"), demo = tmp.newFolder("demo");
        File jar = new File(lib, "ezlicrun25.jar");
        // The runtime jar is built from the compiled classes of two packages; only their top-level
        // files go in.
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
            for (String pkg : new String[] { "com/vs/ezlicrun", "com/vs/ils/crypt" })
                for (File c : new File("target/classes", pkg).listFiles()) {
                    j.putNextEntry(new ZipEntry(pkg + "/" + c.getName()));
                    j.write(Files.readAllBytes(c.toPath()));
                }
        }
        // With -Q the digest is printed. Its second line is the password passed with -p when
        // checking, and the whole output becomes the signature file fed to stdin.
        ProgramRunner r = ProgramRunner.run(lib, "makelibdigest", "-jezlicrun25.jar", "-ppw", "-nEzlmJavaLibrary", "-Q");
        File sig = new File(lib, "ezlicrun25-sig.txt");
        Files.write(sig.toPath(), r.out.getBytes(StandardCharsets.UTF_8));
        String[] lines = r.out.split("\n");
        assertEquals(0, exec(lib, sig, null, "makelibdigest", "-jezlicrun25.jar", "-p" + lines[1], "-nEzlmJavaLibrary", "-q", "-C")[0]);

        String key = keyFile("keys.csv", "timed:400").getPath();
        r = ProgramRunner.run(demo, "jdemosecure", key, "alice", sig.getPath(), "Prod1", pub);
        assertEquals(r.out, 0, r.exitCode);
        assertTrue(r.out, r.out.contains("OK.  Got success exception.\nAll license key validations successful."));
        assertTrue(r.out, r.out.contains("Signatures match") && !r.out.contains("not invoked"));

        // One appended byte changes the jar, so the same check now exits 1 and jdemosecure stops
        // before checking any key.
        Files.write(jar.toPath(), new byte[] { 1 }, java.nio.file.StandardOpenOption.APPEND);
        assertEquals(1, exec(lib, sig, null, "makelibdigest", "-jezlicrun25.jar", "-p" + lines[1], "-nEzlmJavaLibrary", "-q", "-C")[0]);
        r = ProgramRunner.run(demo, "jdemosecure", key, "alice", sig.getPath(), "Prod1", pub);
        assertEquals(1, r.exitCode);
        assertTrue(r.out, r.out.contains("spoofed product library") && !r.out.contains("Checking first license key"));
    }

    @Test
    public void cpuCountHandlerPassesUpToTheMachinesCpus() throws Exception {
        // The psrinfo in stubs/bin prints one line per CPU. It goes first on PATH so the child
        // process finds it.
        Path psrinfo = new File("stubs/bin").getAbsoluteFile().toPath();
        int cpus = new String(new ProcessBuilder(psrinfo.resolve("psrinfo").toString()).start()
            .getInputStream().readAllBytes()).trim().split("\n").length;
        String path = psrinfo + File.pathSeparator + System.getenv("PATH");
        // A key for as many CPUs as the machine has, or more, passes; one CPU fewer gives message
        // code 4.
        assertEquals("0", exec(tmp.getRoot(), null, path, "tests.KeyProgramsTest", keyFile("a.key", "cpu:" + cpus).getPath())[1]);
        assertEquals("0", exec(tmp.getRoot(), null, path, "tests.KeyProgramsTest", keyFile("b.key", "cpu:" + (cpus + 3)).getPath())[1]);
        assertEquals("4", exec(tmp.getRoot(), null, path, "tests.KeyProgramsTest", keyFile("c.key", "cpu:" + (cpus - 1)).getPath())[1]);
    }

    /** Checks the key in args[0] with SolarisCpuCountHandler; prints 0 or the error code. */
    public static void main(String[] args) throws Exception {
        String key = Files.readAllLines(new File(args[0]).toPath()).get(0);
        try {
            // The handler is loaded by name from the default package, so it must be on the child's
            // class path. Output has no newline so the parent compares it exactly.
            new EzLicenseInfo().checkLicenseKey(key, (EzLicCustomLicenseInterface) Class.forName("SolarisCpuCountHandler")
                .getDeclaredConstructor().newInstance(), null, 7, 0, 10, 365, 100, "alice", 0, "Prod1", null);
            System.out.print(0);
        } catch (EzLicExceptionBase e) {
            System.out.print(e.getMessageCode());
        }
    }

    @Test
    public void jdemoextapiActivateCheckDeactivate() throws Exception {
        String key = keyFile("m.key", "metered:10").getPath();
        File dir = tmp.getRoot(), cookie = new File(dir, "cookie");
        String[] a = { "-pProd1", "-w" + pub, "-ualice", "-r" + dir };
        // Activation prints the cookie on stdout, which is saved to a file for the later commands;
        // messages go to stderr.
        ProgramRunner r = ProgramRunner.run(dir, "jdemoextapi", cat(a, "-cactivate", "-f" + key));
        assertEquals(r.err, 0, r.exitCode);
        Files.write(cookie.toPath(), r.out.getBytes(StandardCharsets.UTF_8));
        assertTrue(r.err, r.err.contains("Quota-to-date: 0"));
        // Each check adds 1 to the quota by default and -q3 adds 3: 0, then 1, then 4.
        r = ProgramRunner.run(dir, "jdemoextapi", cat(a, "-ccheck", "-f" + cookie));
        assertTrue(r.err, r.err.contains("Quota-to-date: 1"));
        r = ProgramRunner.run(dir, "jdemoextapi", cat(a, "-ccheck", "-f" + cookie, "-q3"));
        assertTrue(r.err, r.err.contains("Quota-to-date: 4"));
        r = ProgramRunner.run(dir, "jdemoextapi", cat(a, "-cdeactivate", "-f" + cookie));
        assertEquals(r.err, 0, r.exitCode);
        // After deactivation the cookie is refused with exit code 2.
        r = ProgramRunner.run(dir, "jdemoextapi", cat(a, "-ccheck", "-f" + cookie));
        assertEquals(2, r.exitCode);
        assertTrue(r.err, r.err.contains("License is not activated"));
        // Without -w and -r the program prints its usage.
        r = ProgramRunner.run(dir, "jdemoextapi", "-pProd1", "-f" + cookie, "-ualice");
        assertTrue(r.err, r.err.contains("Missing mandatory parameters") && r.err.contains("Usage: jdemoextapi"));
    }

    private static String[] cat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int count(String s, String part) {
        // Limit -1 keeps trailing empty strings so a match at the end counts, and quote makes the
        // part literal. For example, "xAyA" split on "A" gives three pieces, so the count is 2.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Runs a main class with stdin from a file and PATH set (either may be null): {exit code, stdout}. */
    private static Object[] exec(File dir, File in, String path, String main, String... args) throws Exception {
        // Same java and class path as the test; stderr is merged into stdout.
        ProcessBuilder pb = new ProcessBuilder(cat(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), main }, args)).directory(dir).redirectErrorStream(true);
        if (in != null)
            pb.redirectInput(in);
        if (path != null)
            pb.environment().put("PATH", path);
        Process p = pb.start();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { p.waitFor(), out };
    }
}
