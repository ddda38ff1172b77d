package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicmgrgui.actions.BackupRestoreAction;
import com.vs.ezlicmgrgui.actions.HtmlAction;
import com.vs.ezlicmgrgui.actions.LicenseTermsAction;
import com.vs.ezlicmgrgui.actions.RegisterAction;
import com.vs.ezlicmgrgui.actions.UninstAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terms, registration, backup and restore, deactivation, help and bug reports, behind the vendor
 * licence, with the vendor web site stand-in receiving the posts.
 */
public class TermsRegistrationMaintenanceTest {
    private static final String NOT_A_KEY = "NOT-A-VENDOR-KEY";
    /**
     * Filled by the tests and read by the watcher on other threads. A ConcurrentHashMap throws on
     * a null key or value, so an answer can never be null.
     */
    private static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
    private static File home;
    private static File posts;
    private static Process site;
    private static int sitePort;
    private static DialogWatcher watcher;

    @BeforeClass
    public static void licensedWithTheSiteRunning() throws Exception {
        home = BehindLicence.enter();
        posts = Files.createTempDirectory("posts").toFile();
        // Binds port 0 to get a free port, then closes it so the site process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            sitePort = s.getLocalPort();
        }
        // Starts the site as a single-file source program. Its output goes to posts.log, next to
        // the posts folder.
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("stubs/website/VendorSite.java").getAbsolutePath(), String.valueOf(sitePort), posts.getPath())
                .redirectErrorStream(true).redirectOutput(new File(posts.getParentFile(), posts.getName() + ".log")).start();
        // start() returns before the site listens, so this connects every 200 ms. After 101 failed
        // tries (about 20 seconds) the last error is thrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", sitePort)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(200);
            }
        }
        // The standard http proxy properties send every plain-http request from this JVM to the
        // local site, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sitePort));
        watcher = DialogWatcher.start(answers);
    }

    @AfterClass
    public static void back() {
        watcher.finish();
        // Cleared so later test classes in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        site.destroy();
        BehindLicence.leave();
    }

    /** Gives the installation its test configuration back (some jobs change or remove it). */
    @After
    public void configBack() throws Exception {
        // Each test checks watcher.seen from empty, and no answer carries over to the next test.
        answers.clear();
        watcher.seen.clear();
        // Undoes what the tests change: the key set from NOT_A_KEY, the null register date, and
        // the reminder turned off by the remind button.
        BehindLicence.config().setLicenseKey(null);
        BehindLicence.config().setRegisterDate(new Date());
        BehindLicence.config().setNoRegReminder(false);
        BehindLicence.recache();
        VendorLicense.saveConfig();
        BehindLicence.recache();
    }

    @Test
    public void termsNeedEveryFieldThenAcceptAndDeclineArePosted() throws Exception {
        JDialog terms = (JDialog) Resource.getCore("xit/terms.xit");
        assertNotNull(terms);
        final LicenseTermsAction action = (LicenseTermsAction) terms.getRootPane().getClientProperty("action");
        final AbstractButton accept = (AbstractButton) terms.getRootPane().getClientProperty("acceptButton");
        // A static flag, so it is reset here; otherwise a value left by earlier code would decide
        // the last assertion.
        EZLicenseManager.termsAccepted = false;
        // The first click has no email. The second has an email but index 0, which counts as
        // nothing chosen. So exactly two errors are expected, in this order.
        SwingUtilities.invokeAndWait(() -> {
            action.getNameField().setText("Ann Lee");
            action.getCompanyField().setText("Acme Tools");
            action.getEmailField().setText("");
            action.getHowHeardChooser().setSelectedIndex(1);
            accept.doClick();
            action.getEmailField().setText("ann@acme.example");
            action.getHowHeardChooser().setSelectedIndex(0);
            accept.doClick();
        });
        assertEquals("[Data Entry Error|Please provide us with a valid email address, "
                + "Item not selected|Please tell us how you heard about us?]", watcher.seen.toString());
        assertFalse(EZLicenseManager.termsAccepted);

        SwingUtilities.invokeAndWait(() -> {
            action.getHowHeardChooser().setSelectedIndex(1);
            accept.doClick();
        });
        assertTrue(EZLicenseManager.termsAccepted);
        assertEquals("Ann Lee", EZLicenseManager.licAcceptName);
        // Form-encoded: spaces become '+' and '@' becomes %40. Index 1 of the chooser posts
        // howheard=web. Only the leading fields are compared.
        assertTrue(posted("ezlmAccept.php").startsWith("name=Ann+Lee&email=ann%40acme.example&company=Acme+Tools&howheard=web&"));

        // Posts the decline directly, without going through the dialog.
        LicenseTermsAction.doDecline("too expensive");
        assertTrue(posted("ezlmDecline.php").startsWith("reason=too+expensive&licenseDeclineDate="));
    }

    @Test
    public void registrationNeedsAPhoneThenPostsAndDisablesTheRegisterEntryAndRemindLaterStopsTheReminder()
            throws Exception {
        final Mediator m = (Mediator) ((JFrame) Resource.getCore("xit/ezlmpro.xit")).getRootPane().getClientProperty("mediator");
        BehindLicence.config().setRegisterDate(null);
        BehindLicence.config().setLicenseKey(NOT_A_KEY);
        JDialog register = (JDialog) Resource.getCore("xit/register.xit");
        assertNotNull(register);
        final RegisterAction action = (RegisterAction) register.getRootPane().getClientProperty("action");
        final AbstractButton registerButton = (AbstractButton) register.getRootPane().getClientProperty("registerButton");
        SwingUtilities.invokeAndWait(() -> {
            // Enabled first, so the test can see a successful registration disable it.
            m.getRegisterMenuItem().setEnabled(true);
            action.getFirstNameField().setText("Ann");
            action.getLastNameField().setText("Lee");
            action.getCompanyField().setText("Acme Tools");
            action.getContactEmailField().setText("ann@acme.example");
            // The empty phone is the only missing field, so exactly one error is expected.
            action.getContactPhoneField().setText("");
            action.getJavaCb().setSelected(true);
            registerButton.doClick();
        });
        assertEquals("[Data Entry Error|Please provide a Phone Number field value]", watcher.seen.toString());
        assertTrue(m.getRegisterMenuItem().isEnabled());

        SwingUtilities.invokeAndWait(() -> {
            action.getContactPhoneField().setText("555-0199");
            registerButton.doClick();
        });
        assertTrue(posted("ezlmRegister.php").startsWith(
                "fname=Ann&lname=Lee&phone=555-0199&email=ann%40acme.example&emailPermission=true&company=Acme+Tools&javaLang=true&"));
        // Read back through loadConfig, so the register date must have been saved, not just set.
        assertNotNull(EzLicenseConfig.loadConfig().getRegisterDate());
        assertFalse(m.getRegisterMenuItem().isEnabled());

        BehindLicence.recache();
        final AbstractButton remind = (AbstractButton) register.getRootPane().getClientProperty("remindButton");
        SwingUtilities.invokeAndWait(remind::doClick);
        assertTrue(EzLicenseConfig.loadConfig().getNoRegReminder());
    }

    @Test
    public void backupKeepsTheDatabasesAndTheConfigurationWhichRestoreBringsBack() throws Exception {
        EZCustomerDB db = new EZCustomerDB();
        for (String name : new String[] {"Backed Up One", "Backed Up Two"}) {
            EZCustomer c = new EZCustomer();
            c.setCustomerName(name);
            c.setCreationDate(new Date());
            db.insertRow(c, true);
        }
        final JFrame frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        // Given to the chooser titled "Backup ... State". The backup lands under home/backup.
        File backup = new File(home, "backup/round.ezb");
        answers.put("Backup EasyLicenser State", backup);
        // The first menu's first item is backup. These index-based lookups break if that menu is
        // reordered.
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        assertTrue(backup.isFile());

        // After the backup, one row and the whole configuration are removed and the cached licence
        // is dropped, so the restore must bring back both.
        db.deleteRow("Backed Up One");
        EzLicenseConfig.removeConfig(null);
        VendorLicense.invalidate();
        answers.put("Restore EasyLicenser State", backup);
        final boolean[] restored = new boolean[1];
        // The cast picks the JComponent overload of restore for the null parent.
        SwingUtilities.invokeAndWait(() -> restored[0] = BackupRestoreAction.restore((JComponent) null));
        assertTrue(restored[0]);

        // A new EZCustomerDB, so the row is read from the restored data rather than from the old
        // instance.
        assertNotNull(new EZCustomerDB().findRow("Backed Up One"));
        // Removes the rows so they do not change the data other tests see.
        db.deleteRow("Backed Up One");
        db.deleteRow("Backed Up Two");
        EzLicenseConfig back = EzLicenseConfig.loadConfig();
        EzLicenseConfig was = BehindLicence.config();
        assertEquals(was.getUserName(), back.getUserName());
        assertEquals(was.getCompanyName(), back.getCompanyName());
        assertEquals(was.getEdition(), back.getEdition());
        assertEquals(was.getQuotaBalance(), back.getQuotaBalance());
        assertEquals(was.getExpireDate(), back.getExpireDate());
        assertEquals(was.getLicenseAcceptDate(), back.getLicenseAcceptDate());
        assertEquals(was.getInstallDir(), back.getInstallDir());
        assertEquals(was.getVendorDomain(), back.getVendorDomain());
        assertEquals(was.getVendorLuPolicy().getFloatUserToLu(), back.getVendorLuPolicy().getFloatUserToLu());
        // Each file chooser is recorded as "title|chooser".
        assertEquals("[Backup EasyLicenser State|chooser, Restore EasyLicenser State|chooser]", watcher.seen.toString());

        // a backup made in another installation folder is refused, and the data stay as they are
        EZCustomer kept = new EZCustomer();
        kept.setCustomerName("Backed Up Elsewhere");
        kept.setCreationDate(new Date());
        db.insertRow(kept, true);
        File elsewhere = new File(home, "backup/elsewhere.ezb");
        // The backup is taken while the saved configuration names another installation folder. The
        // folder is then set back, so the restore runs from home.
        BehindLicence.config().setInstallDir(new File(home, "elsewhere").getPath());
        BehindLicence.recache();
        VendorLicense.saveConfig();
        BackupRestoreAction.doBackup(elsewhere, false);
        BehindLicence.config().setInstallDir(home.getPath());
        db.deleteRow("Backed Up Elsewhere");
        EzLicenseConfig.removeConfig(null);
        VendorLicense.invalidate();
        String refusal = null;
        try {
            BackupRestoreAction.doRestore(null, elsewhere);
        } catch (Exception e) {
            refusal = e.getMessage();
        }
        assertTrue(refusal, refusal.contains("only allowed on the original"));
        // The row deleted before the refused restore is still missing, so nothing was restored.
        assertNull(new EZCustomerDB().findRow("Backed Up Elsewhere"));
    }

    @Test
    public void deactivationMakesAFinalBackupAndRemovesTheConfigurationAndTheInstallationRecord() throws Exception {
        BehindLicence.config().setLicenseKey(NOT_A_KEY);
        BehindLicence.recache();
        VendorLicense.saveConfig();
        BehindLicence.recache();
        assertTrue(UninstAction.createInstallation(null, home.getPath(), false));
        // The leading space is part of the record file's name.
        File record = new File(home, " .ezlminst");
        assertTrue(record.isFile());

        final JFrame frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        File finalBackup = new File(home, "backup/final.ezbf");
        answers.put("Proceed With Deactivation?", JOptionPane.YES_OPTION);
        answers.put("Backup EasyLicenser State", finalBackup);
        // The first menu's fourth item is deactivation.
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(3).doClick());

        // Index 2: the confirmation and the backup chooser are expected to come first.
        assertTrue(watcher.seen.toString(), watcher.seen.get(2).startsWith("Deactivation Successful|"));
        assertTrue(finalBackup.isFile());
        assertFalse(EzLicenseConfig.checkFileExists());
        assertFalse(record.exists());
        assertTrue(posted("ezlmDeactivate.php").contains("&success=true&"));
    }

    @Test
    public void helpShowsThePagesAndFollowsALinkBackForwardAndHome() throws Exception {
        File html = new File(home, "html");
        // The child below runs from home, so the pages are copied into home/html, which must
        // already exist. REPLACE_EXISTING lets the test run again.
        for (String page : new String[] {"ezlmhelp.html", "ezlmkeys.html", "ezlmdata.html"})
            Files.copy(new File("src/main/html", page).toPath(), new File(html, page).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ProgramRunner r = ProgramRunner.run(home, "com.vs.ezlicmgrgui.actions.HelpTour");
        // r.err is only the failure message. Each stdout line is a step, whether the page loaded,
        // the page and its title, then the back, forward and home states.
        assertEquals(r.err, "start true ezlmhelp.html [EZ License Manager Help] back=false forward=false home=false\n"
                + "link true ezlmkeys.html [Generating and publishing keys] back=true forward=false home=true\n"
                + "back true ezlmhelp.html [EZ License Manager Help] back=false forward=true home=false\n"
                + "forward true ezlmkeys.html [Generating and publishing keys] back=true forward=false home=true\n"
                + "home true ezlmhelp.html [EZ License Manager Help] back=false forward=false home=false\n", r.out);

        // this JVM started in a folder with no html/ (help pages), so the start page cannot load:
        // the error is reported and the help window opens empty
        assertFalse(new File("html/ezlmhelp.html").exists());
        // Answering no means the error does not post a bug report.
        answers.put("Report Bug Over Internet?", JOptionPane.NO_OPTION);
        SwingUtilities.invokeAndWait(() -> {
            JButton item = new JButton("Help Contents");
            item.addActionListener(new HtmlAction());
            item.doClick();
        });
        assertTrue(watcher.seen.toString(), watcher.seen.contains("System Error|A system error occurred."));
        JFrame help = null;
        // Looks for the help window by title among showing frames; if several match, the last one
        // wins.
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof JFrame && "EasyLicenser Help".equals(((JFrame) w).getTitle()) && w.isShowing())
                help = (JFrame) w;
        assertNotNull(help);
        // Disposed so the window does not stay open into later tests.
        help.dispose();
    }

    /**
     * The silent-server part ends only when the manager gives up its request, so the test is
     * bounded at 120 seconds.
     */
    @Test(timeout = 120000)
    public void aSystemErrorWritesItsBugReportAndPostsItOrSaysTheSiteCannotBeReached() throws Exception {
        answers.put("Report Bug Over Internet?", JOptionPane.YES_OPTION);
        EZLicenseManager.displaySystemError(null, new IllegalStateException("broken on purpose"), "Testing");
        // The posted report carries the exception message form-encoded, with spaces as '+'.
        assertTrue(posted("ezlmBugreport.php").contains("broken+on+purpose"));
        assertTrue(new String(Files.readAllBytes(new File(home, "errlog/errlog.txt").toPath()), StandardCharsets.UTF_8)
                .contains("Exception message: broken on purpose"));

        // a site that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            EZLicenseManager.displaySystemError(null, new IllegalStateException("again"), null);
        } finally {
            // Put back in finally so the later posts reach the site again.
            System.setProperty("http.proxyPort", String.valueOf(sitePort));
        }
        String last = watcher.seen.get(watcher.seen.size() - 1);
        assertTrue(last, last.startsWith("System Error|The EasyLicenser web site cannot be reached at this time."));
        // The message ends with the report's path under home plus one more character, which is cut
        // off.
        String report = last.substring(last.indexOf(home.getPath()), last.length() - 1);
        assertTrue(new File(report).isFile());

        // the manager's own action reports an error of its source
        answers.put("Report Bug Over Internet?", JOptionPane.NO_OPTION);
        watcher.seen.clear();
        // An event with a null command from a plain button is expected to end in the system error
        // dialog.
        new EZLicenseManager().actionPerformed(new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, null));
        assertTrue(watcher.seen.toString(), watcher.seen.contains("System Error|A system error occurred."));
    }

    /** The last post the site stand-in kept under the given name (null when none). */
    private static String posted(String name) throws Exception {
        File f = new File(posts, name + ".txt");
        if (!f.exists())
            return null;
        // One post per line. The trailing newline leaves an empty last piece, which split drops,
        // so the last element is the newest post.
        String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
        return lines[lines.length - 1];
    }
}
