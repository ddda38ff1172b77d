package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** datetodays and sysinfo, run as their users run them. */
public class ToolsTest {
    /**
     * The children run in this JVM's own working directory.
     */
    private static final File HERE = new File(".");

    private static String day(long daysFromToday) {
        // 86400000 ms is one day, e.g. day(11) is 950400000 ms ahead of now. The date is formatted
        // in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L));
    }

    @Test
    public void datetodaysCountsDaysAheadAndBehind() throws Exception {
        // Eleven calendar days ahead is expected to print 10, while 30 days back prints -30.
        String ahead = day(11);
        ProgramRunner r = ProgramRunner.run(HERE, "datetodays", ahead);
        assertEquals(0, r.exitCode);
        assertEquals("Date '" + ahead + "' is 10 days from now.", r.out.trim());

        String past = day(-30);
        r = ProgramRunner.run(HERE, "datetodays", past);
        assertEquals("Date '" + past + "' is -30 days from now.", r.out.trim());
    }

    @Test
    public void datetodaysRejectsMalformedDateAndMissingArgument() throws Exception {
        // A malformed date still prints a result, -1 days, after the error message. The exit code
        // is not checked.
        ProgramRunner r = ProgramRunner.run(HERE, "datetodays", "2027/01/01");
        assertTrue(r.out, r.out.contains("*** Invalid date specification.  Format is yyyy-mm-dd ***"));
        assertTrue(r.out, r.out.contains("Date '2027/01/01' is -1 days from now."));

        // With no argument the tool must exit with code 1.
        r = ProgramRunner.run(HERE, "datetodays");
        assertEquals(1, r.exitCode);
        assertTrue(r.out, r.out.contains("*** Usage: datetodays yyyy-mm-dd ***"));
    }

    @Test
    public void sysinfoPrintsSystemProperties() throws Exception {
        ProgramRunner r = ProgramRunner.run(HERE, "sysinfo");
        assertEquals(0, r.exitCode);
        assertTrue(r.out, r.out.contains("java.version: " + System.getProperty("java.version")));
        assertTrue(r.out, r.out.contains("os.name: " + System.getProperty("os.name")));
        // Compared with the canonical path, since the child runs in HERE.
        assertTrue(r.out, r.out.contains("user.dir: " + new File(".").getCanonicalPath()));
    }
}
