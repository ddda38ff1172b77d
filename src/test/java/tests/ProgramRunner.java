package tests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs one of the programs in a child java process, as its users do, and keeps what it printed. */
public class ProgramRunner {
    public final int exitCode;
    public final String out;
    public final String err;

    private ProgramRunner(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** Runs mainClass with the build's class path from dir. */
    public static ProgramRunner run(File dir, String mainClass, String... args) throws Exception {
        // The child gets this JVM's class path, so it sees the same compiled classes and test
        // dependencies as the tests.
        return runWith(dir, System.getProperty("java.class.path"), mainClass, args);
    }

    public static ProgramRunner runWith(File dir, String classPath, String mainClass, String... args)
            throws Exception {
        // The java launcher under java.home, so the child runs on the same JVM as the tests, not
        // whichever java is first on the PATH.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath, mainClass));
        cmd.addAll(Arrays.asList(args));
        // Output goes to files, not pipes: a child that fills a pipe nobody reads would block
        // until the timeout.
        File outFile = File.createTempFile("run", ".out");
        File errFile = File.createTempFile("run", ".err");
        Process p = new ProcessBuilder(cmd).directory(dir)
                .redirectOutput(outFile).redirectError(errFile).start();
        // A child still running after 120 seconds is killed and fails the caller with an
        // AssertionError.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        // exitValue and the two files are only complete once waitFor has returned true.
        ProgramRunner r = new ProgramRunner(p.exitValue(),
                new String(java.nio.file.Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8),
                new String(java.nio.file.Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8));
        outFile.delete();
        errFile.delete();
        return r;
    }
}
