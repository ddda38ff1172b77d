package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.KeyImpExpImpl;
import com.vs.ezlicmgrgui.KeyDetailsMediator;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The keys dialog (find, delete) and the key details dialog (details, clone, chain). */
public class KeysDialogTest {
    private static final long DAY = 86400000L;
    private static final String PRODUCT = "KeyTool";
    /**
     * Answers for dialogs, keyed by title; watcher.seen records each dialog shown as
     * "title|message".
     */
    private static final Map<String, Object> answers = new HashMap<String, Object>();
    private static DialogWatcher watcher;
    private static JDialog keysDialog;
    private static FilterKeysMediator fm;
    private static JDialog detailsDialog;
    private static KeyDetailsMediator km;
    private static EZLicenseKey alpha10, alpha100, beta;

    @BeforeClass
    public static void licensed() throws Exception {
        BehindLicence.enter();
        watcher = DialogWatcher.start(answers);
        EZProduct p = new EZProduct();
        p.setProductName(PRODUCT);
        p.setAppPwd("kt-secret");
        EZProduct.OptionDataHolder o = new EZProduct.OptionDataHolder();
        o.setOptionName("edition");
        // Values are separated by ";"; the keys made below choose edition=pro.
        o.setOptionValue("std;pro");
        o.setOptionEnabled(true);
        p.getOptionData().add(o);
        new EZProductDB().insertRow(p, false);
        for (String name : new String[] {"Alpha Co", "Beta Co"}) {
            EZCustomer c = new EZCustomer();
            c.setCustomerName(name);
            new EZCustomerDB().insertRow(c, false);
        }
        // The filters in findsKeysByEachFilter rely on these three keys. alpha10 expires in 10
        // days with quota 20 and is unpublished. alpha100 is published, with 100 days and quota
        // 100. beta has neither expiry nor quota.
        alpha10 = makeKey("Alpha Co", 10, 20, false);
        alpha100 = makeKey("Alpha Co", 100, 100, true);
        beta = makeKey("Beta Co", 0, -1, false);
        keysDialog = (JDialog) Resource.getCore("xit/manageKeys.xit");
        // The views keep their mediators as root pane client properties.
        fm = (FilterKeysMediator) keysDialog.getRootPane().getClientProperty("fmediator");
        detailsDialog = (JDialog) Resource.getCore("xit/keyDetails.xit");
        km = (KeyDetailsMediator) detailsDialog.getRootPane().getClientProperty("mediator");
    }

    @AfterClass
    public static void back() throws Exception {
        // Left cleared and hidden for whatever runs after this class.
        SwingUtilities.invokeAndWait(() -> {
            fm.clearFields();
            keysDialog.setVisible(false);
        });
        watcher.finish();
        BehindLicence.leave();
    }

    @After
    public void answered() {
        // Each test starts with no answers and no recorded dialogs.
        answers.clear();
        watcher.seen.clear();
    }

    /** A user-model key of PRODUCT made by the generator (days or quota <= 0: none) and stored. */
    static EZLicenseKey makeKey(String customer, int days, long quota, boolean published) throws Exception {
        EzLicenseFullInfo info = new EzLicenseFullInfo();
        info.setLicenseModelCode(1);
        info.setLicenseTypeCode(1);
        info.setUserHostNetName("alice");
        info.setUsageValue(5);
        info.setEndCustomerCompanyName(customer);
        info.setProductName(PRODUCT);
        // The mode bitmap always holds 4; 1 is added for an expiry date and 2 for a quota.
        int bitmap = 4;
        if (days > 0) {
            // days is widened to long by DAY, so 365 days is 31536000000 ms with no int overflow.
            info.setExpirationDate(new Date(System.currentTimeMillis() + days * DAY));
            bitmap |= 1;
        }
        if (quota > 0) {
            info.setQuotaValue(quota);
            bitmap |= 2;
        }
        info.setOptions("edition=pro");
        info.setCustomKey("");
        info.setCustomCookie("");
        info.setLicenseModeBitmap(bitmap);
        info.setCreatorUsername("tester");
        info.generateKey("tester", null, null, false, "kt-secret");
        EZLicenseKey k = new EZLicenseKey();
        k.setId(info.getId());
        k.setLicenseKey(info.getLicenseKey());
        k.setCreationDate(info.getCreationDate());
        k.setCustomer(customer);
        k.setProduct(PRODUCT);
        k.setCreator("tester");
        k.setLicenseModel(1);
        k.setLicenseType(1);
        if (days > 0)
            k.setExpirationDate(info.getExpirationDate());
        if (quota > 0)
            k.setQuota(quota);
        k.setUsage(5);
        k.setOptions(info.getOptions());
        k.setPublished(published);
        new EZLicenseKeyDB().insertRow(k, false);
        return k;
    }

    /** Sets the filters (null: blank), clicks Find and gives the key ids found. */
    private static String find(String customer, String product, String from, String to, String days,
            String quota, boolean unpublished, boolean published) throws Exception {
        // Field changes and the click run on the event thread; invokeAndWait returns only after
        // the search has filled the table.
        SwingUtilities.invokeAndWait(() -> {
            fm.getCustomerField().setText(customer);
            fm.getProductField().setText(product);
            fm.getFromDateField().setText(from);
            fm.getToDateField().setText(to);
            fm.getExpireDaysField().setText(days);
            fm.getQuotaThresholdField().setText(quota);
            fm.getGetUnpublishedKeysToggle().setSelected(unpublished);
            fm.getGetPublishedKeysToggle().setSelected(published);
            fm.getFindButton().doClick();
        });
        StringBuilder ids = new StringBuilder();
        JTable t = fm.getActiveKeysTable();
        for (int i = 0; i < t.getRowCount(); i++)
            ids.append(ids.length() > 0 ? " " : "").append(t.getValueAt(i, 6));
        // The record count field must agree with the table after every search.
        assertEquals(String.valueOf(t.getRowCount()), fm.getRecordCountField().getText());
        return ids.toString();
    }

    /** The button of the window with that text. */
    static JButton button(Container c, String text) {
        // Depth-first; the first match wins, and null is returned when there is none.
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText()))
                return (JButton) child;
            if (child instanceof Container) {
                JButton b = button((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times, 100 ms apart (about 10 seconds), then fails if the condition is
        // still false.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    /** Clicks the Details button (the dialog it opens is modal) and waits for the details. */
    private static void openDetails(JButton button) throws Exception {
        // invokeLater, because the modal dialog would block an invokeAndWait call until it closes.
        SwingUtilities.invokeLater(button::doClick);
        waitFor(detailsDialog::isShowing);
    }

    @Test
    public void findsKeysByEachFilter() throws Exception {
        String a10 = alpha10.getId(), a100 = alpha100.getId(), b = beta.getId();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + DAY));
        // Names match ignoring case and as substrings: "alpha" finds Alpha Co and "KEYTOOL" finds
        // KeyTool.
        assertEquals(a10 + " " + a100, find("alpha", null, null, null, null, null, true, true));
        assertEquals(a10, find("alpha", null, null, null, null, null, true, false));
        assertEquals(a100, find(null, "KEYTOOL", null, null, null, null, false, true));
        // All three were made today, so a from and to date of today finds them all.
        assertEquals(a10 + " " + a100 + " " + b, find(null, PRODUCT, today, today, null, null, true, true));
        // Only alpha10 expires within 30 days, and only it has a quota below 50; beta has no quota
        // at all.
        assertEquals(a10, find(null, null, null, null, "30", null, true, true));
        assertEquals(a10, find(null, null, null, null, null, "50", true, true));
        assertTrue(watcher.seen.isEmpty());

        // A start date of tomorrow finds nothing and shows the no-records message.
        assertEquals("", find(null, null, tomorrow, null, null, null, true, true));
        assertEquals("[No Records Found|No matching license key records were found!]", watcher.seen.toString());
        watcher.seen.clear();
        // With both published checkboxes off, the search is refused before it runs and Delete
        // stays disabled.
        find("\"Alpha Co\"", null, null, null, null, null, false, false);
        assertEquals("[Input Data Entry Error|You must select at least one of the two published / unpublished checkboxes]",
                watcher.seen.toString());
        assertFalse(fm.getDeleteAction().isEnabled());
    }

    @Test
    public void deletesTheSelectedKeys() throws Exception {
        // A key of its own customer, so deleting it leaves the shared keys alone.
        EZLicenseKey doomed = makeKey("Doomed Co", 5, -1, false);
        SwingUtilities.invokeAndWait(() -> {
            fm.setExportMode(true);
            fm.clearFields();
        });
        assertEquals(doomed.getId(), find("Doomed", null, null, null, null, null, true, true));
        SwingUtilities.invokeAndWait(() -> fm.getActiveKeysTable().setRowSelectionInterval(0, 0));
        assertTrue(fm.getDeleteAction().isEnabled());
        assertTrue(fm.getShowDetailsAction().isEnabled());
        // Confirms the delete question.
        answers.put("Are You Sure?", JOptionPane.YES_OPTION);
        SwingUtilities.invokeAndWait(() -> button(keysDialog, "Delete").doClick());
        assertEquals(0, fm.getActiveKeysTable().getRowCount());
        assertEquals("0", fm.getRecordCountField().getText());
        assertNull(new EZLicenseKeyDB().findRow(doomed.getId()));
    }
    @Test
    public void detailsFromTheMainWindowDecodeTheKey() throws Exception {
        JFrame frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        Mediator m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        SwingUtilities.invokeAndWait(() -> {
            ((ActiveKeysTableModel) m.getActiveKeysTable().getModel()).addData(beta);
            m.getActiveKeysTable().setRowSelectionInterval(0, 0);
        });
        openDetails(button(frame, "Details..."));
        try {
            assertEquals(beta.getId(), km.getKeyIdField().getText());
            assertEquals("Beta Co", km.getCustomerField().getText());
            assertEquals("kt-secret", km.getAppPwdField().getText());
            assertFalse(km.getTimedLicenseModeToggle().isSelected());
            // beta has no expiry and no quota, so both fields are empty.
            assertEquals("", km.getDurationField().getText());
            assertEquals("", km.getUsageQuotaField().getText());
            // The details view works on the main window's table and count field, not the keys
            // dialog's.
            assertEquals(m.getActiveKeysTable(), km.getActiveTable());
            assertEquals(m.getRecordCountField(), km.getRecordCountField());
            SwingUtilities.invokeAndWait(() -> km.clearFields(false));
            assertFalse(km.getAnyChanges());
        } finally {
            // Hides the dialog and empties the main table even when an assert fails, so other
            // tests start clean.
            SwingUtilities.invokeAndWait(() -> {
                detailsDialog.setVisible(false);
                ((ActiveKeysTableModel) m.getActiveKeysTable().getModel()).setRowCount(0);
            });
        }
        assertTrue(watcher.seen.toString(), watcher.seen.isEmpty());
    }

    @Test
    public void detailsChainAReplacementOrCloneAKeyForTheVendorsUnits() throws Exception {
        String sixtyDays = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 60 * DAY));
        // The quota filter leaves alpha10 alone in row 0.
        assertEquals(alpha10.getId(), find("alpha", null, null, null, null, "50", true, true));
        SwingUtilities.invokeAndWait(() -> fm.getActiveKeysTable().setRowSelectionInterval(0, 0));
        openDetails(button(keysDialog, "Details..."));
        // cloning needs the installed key of version 2.5 or later; a product key of the current
        // version stands in for it here (VendorLicense still refuses it as a vendor key)
        EzLicenseConfig config = BehindLicence.config();
        config.setLicenseKey(alpha10.getLicenseKey());
        config.saveConfig(null);
        try {
            assertEquals(alpha10.getId(), km.getKeyIdField().getText());
            assertEquals("Alpha Co", km.getCustomerField().getText());
            assertEquals(PRODUCT, km.getProductField().getText());
            assertEquals("2.5", km.getKeyVsnField().getText());
            assertEquals("tester", km.getCreator().getText());
            // License model code 1 is shown as "user".
            assertEquals("user", km.getLicenseModel().getText());
            assertEquals("alice", km.getLicenseDataField().getText());
            assertEquals("5", km.getUserLimitDataField().getText());
            assertTrue(km.getTimedLicenseModeToggle().isSelected());
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(alpha10.getExpirationDate()), km.getDurationField().getText());
            assertEquals("20", km.getUsageQuotaField().getText());
            assertEquals(Boolean.TRUE, km.getOptionsTable().getValueAt(0, 0));
            assertEquals("pro", km.getOptionsTable().getValueAt(0, 2));
            assertFalse(km.getChainKeyIdField().isVisible());
            assertFalse(km.getDurationField().isEditable());

            SwingUtilities.invokeAndWait(() -> {
                km.getEnableCloningToggle().setSelected(true);
                km.getEnableChainingToggle().setSelected(true);
            });
            // Cloning makes the duration editable; chaining locks the customer and fills in the
            // source key as the chained id.
            assertTrue(km.getDurationField().isEditable());
            assertFalse(km.getCustomerField().isEditable());
            assertEquals(alpha10.getId(), km.getChainKeyIdField().getText());

            // a replacement may not lower the user limit
            SwingUtilities.invokeAndWait(() -> {
                km.getUserLimitDataField().setText("3");
                km.getCloneKeyButton().doClick();
            });
            assertEquals("[Invalid User Limit For Chained Key|New user limit for chained key cannot be below old user limit.]",
                    watcher.seen.toString());
            JTable table = fm.getActiveKeysTable();
            assertEquals(1, table.getRowCount());

            // Each accepted clone costs one unit: units - 1, then units - 2. Recache runs before
            // each read.
            long units = EzLicenseConfig.loadConfig().getQuotaBalance();
            SwingUtilities.invokeAndWait(() -> {
                km.getUserLimitDataField().setText("8");
                km.getDurationField().setText(sixtyDays);
                km.getCloneKeyButton().doClick();
            });
            BehindLicence.recache();
            assertEquals(units - 1, EzLicenseConfig.loadConfig().getQuotaBalance());
            assertEquals(2, table.getRowCount());
            assertEquals("2", fm.getRecordCountField().getText());
            EzLicenseFullInfo chained = new EzLicenseFullInfo();
            // Column 7 holds the key string. The chained key keeps quota 20 and the customer and
            // takes the new date and user limit 8.
            chained.parseLicenseKey((String) table.getValueAt(1, 7), null);
            assertEquals(alpha10.getId(), chained.getChainedKeyId());
            assertEquals(sixtyDays, new SimpleDateFormat("yyyy-MM-dd").format(chained.getExpirationDate()));
            assertEquals(8, chained.getUsageValue());
            assertEquals(20, chained.getQuotaValue());
            assertEquals("Alpha Co", chained.getEndCustomerCompanyName());
            assertNotNull(new EZLicenseKeyDB().findRow(chained.getId()));

            // a clone is a new key of its own, here for another customer
            SwingUtilities.invokeAndWait(() -> km.getEnableChainingToggle().setSelected(false));
            assertTrue(km.getCustomerField().isEditable());
            SwingUtilities.invokeAndWait(() -> {
                km.getCustomerField().setText("Beta Co");
                km.getCloneKeyButton().doClick();
            });
            BehindLicence.recache();
            assertEquals(units - 2, EzLicenseConfig.loadConfig().getQuotaBalance());
            EzLicenseFullInfo clone = new EzLicenseFullInfo();
            clone.parseLicenseKey((String) table.getValueAt(2, 7), null);
            // The clone has no chained id and keeps the source's user limit 5 and application
            // password.
            assertNull(clone.getChainedKeyId());
            assertEquals("Beta Co", clone.getEndCustomerCompanyName());
            assertEquals(5, clone.getUsageValue());
            assertEquals("kt-secret", clone.getAppPwd());
            // Removed so later searches do not find them.
            new EZLicenseKeyDB().deleteRow(chained.getId());
            new EZLicenseKeyDB().deleteRow(clone.getId());
        } finally {
            // Runs even on failure: the installed key is removed and the dialog hidden for the
            // other tests.
            config.setLicenseKey(null);
            config.saveConfig(null);
            BehindLicence.recache();
            SwingUtilities.invokeAndWait(() -> detailsDialog.setVisible(false));
        }
    }
    @Test
    public void publishesExportsAndImportsTheFoundKeys() throws Exception {
        File home = BehindLicence.enter();
        // p1 is timed for 30 days and p2 has quota 10. Both are unpublished, so the
        // unpublished-only search finds just them.
        EZLicenseKey p1 = makeKey("Publish Co", 30, -1, false), p2 = makeKey("Publish Co", 0, 10, false);
        assertEquals(p1.getId() + " " + p2.getId(), find("publish", null, null, null, null, null, true, false));
        JTable table = fm.getActiveKeysTable();
        File published = new File(home, "export/published.txt");
        answers.put("Publish License Keys", published);
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(0, 1);
            button(keysDialog, "Publish...").doClick();
        });
        // Column 3 shows "true" once a key is published, and the database row is marked published
        // too.
        assertEquals("true", table.getValueAt(0, 3));
        assertEquals("true", table.getValueAt(1, 3));
        assertTrue(new EZLicenseKeyDB().findRow(p2.getId()).getPublished());
        String text = new String(Files.readAllBytes(published.toPath()));
        assertTrue(text, text.contains(p1.getLicenseKey()) && text.contains(p2.getLicenseKey()));

        File exported = new File(home, "export/keys.csv");
        answers.put("Export", exported);
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(0, 1);
            button(keysDialog, "Export...").doClick();
        });
        assertTrue(watcher.seen.toString(), watcher.seen.contains("Export Summary|2 records were successfully exported."));

        // the import brings back the published keys and discards expired and unpublished ones
        KeyImpExpImpl csv = new KeyImpExpImpl();
        // expired is published, but its record gets a date two days past only after it was stored;
        // unpublished keeps its flag. Both records are added to the export.
        EZLicenseKey expired = makeKey("Publish Co", 30, -1, true), unpublished = makeKey("Publish Co", 30, -1, false);
        expired.setExpirationDate(new Date(System.currentTimeMillis() - 2 * DAY));
        Files.write(exported.toPath(), (csv.createCsvRecord(Boolean.FALSE, expired) + "\n"
                + csv.createCsvRecord(Boolean.FALSE, unpublished) + "\n").getBytes(), StandardOpenOption.APPEND);
        // All four are deleted so the import has to bring back what it accepts.
        for (EZLicenseKey k : new EZLicenseKey[] {p1, p2, expired, unpublished})
            new EZLicenseKeyDB().deleteRow(k.getId());
        answers.put("Import", exported);
        watcher.seen.clear();
        SwingUtilities.invokeAndWait(() -> button(keysDialog, "Import...").doClick());
        String summary = watcher.seen.toString();
        // Four records are read: p1 and p2 are restored and the other two discarded.
        assertTrue(summary, summary.contains("Total records processed during import: 4"));
        assertTrue(summary, summary.contains("Number of records successfully processed: 2"));
        assertTrue(summary, summary.contains("Number of expired or unpublished records discarded: 2."));
        // The restored keys come back published.
        assertEquals(p1.getId() + " " + p2.getId(), find("publish", null, null, null, null, null, false, true));
        assertEquals("", find("publish", null, null, null, null, null, true, false));
        new EZLicenseKeyDB().deleteRow(p1.getId());
        new EZLicenseKeyDB().deleteRow(p2.getId());
    }
}
