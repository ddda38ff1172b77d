package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmerix.Resource;
import com.elmerix.xalt.Hyperlink;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Generating, publishing, deleting and exporting keys from the main window, behind the licence. */
public class MainKeysTest {
    private static File home;
    private static JFrame frame;
    private static Mediator m;
    private static final Map<String, Object> answers = new HashMap<String, Object>();
    private static DialogWatcher watcher;

    @BeforeClass
    public static void licensed() throws Exception {
        home = BehindLicence.enter();
        customer("Acme");
        customer("Globex");
        product("Prod1", "secret1", "level", "gold;silver");
        product("Prod2", "secret2", null, null);
        frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        BehindLicence.recacheOnNewKeys(m.getActiveKeysTable().getModel());
        watcher = DialogWatcher.start(answers);
    }

    @AfterClass
    public static void back() throws Exception {
        watcher.finish();
        for (String c : new String[] {"Acme", "Globex"}) {
            for (Object k : new EZLicenseKeyDB().getMatchingEZKeys("\"" + c + "\"", "", null, null, true, true, -1, -1))
                new EZLicenseKeyDB().deleteRow(((EZLicenseKey) k).getId());
            new EZCustomerDB().deleteRow(c);
        }
        new EZProductDB().deleteRow("Prod1");
        new EZProductDB().deleteRow("Prod2");
        BehindLicence.leave();
    }

    @After
    public void clean() throws Exception {
        assertFalse(watcher.seen.toString(), watcher.seen.toString().contains("System Error"));
        answers.clear();
        watcher.seen.clear();
        SwingUtilities.invokeAndWait(() -> {
            m.getCustomerField().setText("");
            m.getProductField().setText("");
            ((javax.swing.table.DefaultTableModel) m.getOptionsTable().getModel()).setRowCount(0);
            ((javax.swing.table.DefaultTableModel) m.getActiveKeysTable().getModel()).setRowCount(0);
            m.getLicenseModelChooser().setSelectedIndex(0);
            m.getUserLicenseTypeChooser().setSelectedIndex(0);
            m.getTimedLicenseModeToggle().setSelected(false);
            m.getMeteredLicenseModeToggle().setSelected(false);
            m.getAutoGenerateKeysToggle().setSelected(false);
            m.getAutoPublishKeysToggle().setSelected(false);
            m.getDurationField().setText("30");
            m.getUsageQuotaField().setText("100");
            m.getKeyCountField().setText("1");
            frame.setVisible(false);
        });
    }

    @Test
    public void generatePublishDeleteAndExportKeys() throws Exception {
        long units = EzLicenseConfig.loadConfig().getQuotaBalance();
        File txt = new File(home, "export/keys.txt");
        File csv = new File(home, "export/keys.csv");
        File xml = new File(home, "export/keys.xml");
        answers.put("Choose Customer", pick("xit/customerChooser.xit", "Acme"));
        answers.put("Choose Product", pick("xit/productChooser.xit", "Prod1"));
        answers.put("Publish License Keys", txt);
        answers.put("Are You Sure?", JOptionPane.YES_OPTION);
        answers.put("Export", xml);
        JTable keys = m.getActiveKeysTable();

        // Acme / Prod1: two timed user keys with an option, published as they are made
        onEdt(() -> {
            frame.setVisible(true);
            button("xit/customerChooser.xit").doClick();
            button("xit/productChooser.xit").doClick();
        });
        assertEquals("Acme", m.getCustomerField().getText());
        assertEquals("Prod1", m.getProductField().getText());
        assertEquals("level", m.getOptionsTable().getValueAt(0, 1));
        onEdt(() -> {
            m.getOptionsTable().setValueAt(Boolean.TRUE, 0, 0);
            m.getOptionsTable().setValueAt("gold", 0, 2);
            m.getTimedLicenseModeToggle().setSelected(true);
            m.getKeyCountField().setText("2");
            m.getAutoGenerateKeysToggle().setSelected(true);
            m.getAutoPublishKeysToggle().setSelected(true);
            m.getGenerateButton().doClick();
        });
        assertEquals(2, keys.getRowCount());
        assertEquals("2", m.getRecordCountField().getText());
        assertEquals("true", keys.getValueAt(1, 3));
        assertEquals(units - 2, EzLicenseConfig.loadConfig().getQuotaBalance());
        List<String> published = Files.readAllLines(txt.toPath());
        for (int row = 0; row < 2; row++) {
            String key = (String) keys.getValueAt(row, 7);
            assertTrue(published.contains(key));
            EzLicenseInfo info = check(key, "user" + (row + 1), "Prod1", "secret1");
            assertEquals("level=gold", info.getOptions());
            assertTrue(info.getExpirationDate().after(new Date(System.currentTimeMillis() + 29 * 86400000L)));
        }

        // Globex / Prod2: a server CPU-count key, published to csv
        onEdt(() -> {
            m.getAutoPublishKeysToggle().setSelected(false);
            m.getTimedLicenseModeToggle().setSelected(false);
            m.getKeyCountField().setText("1");
            m.getCustomerField().setText("Globex");
            m.getProductField().setText("Prod2");
            ((javax.swing.table.DefaultTableModel) m.getOptionsTable().getModel()).setRowCount(0);
            m.getLicenseModelChooser().setSelectedIndex(1);
            m.getServerLicenseTypeChooser().setSelectedIndex(2);
            m.getServerLicenseDataField().setText("4");
            m.getGenerateButton().doClick();
        });
        assertEquals(3, keys.getRowCount());
        assertEquals("Server", keys.getValueAt(2, 4));
        assertEquals("Cpu-count", keys.getValueAt(2, 5));
        answers.put("Publish License Keys", csv);
        onEdt(() -> {
            keys.setRowSelectionInterval(2, 2);
            button("xit/publishKeys.xit", "Publish...").doClick();
        });
        String serverKey = (String) keys.getValueAt(2, 7);
        assertEquals("true", keys.getValueAt(2, 3));
        assertTrue(new String(Files.readAllBytes(csv.toPath())).contains(serverKey));
        EzLicenseInfo info = check(serverKey, "host", "Prod2", "secret2");
        assertEquals(2, info.getLicenseModelCode());
        assertEquals(2, info.getLicenseTypeCode());
        assertEquals(4, info.getUsageValue());
        assertTrue(new EZLicenseKeyDB().findRow((String) keys.getValueAt(2, 6)).getPublished());

        // delete the first key: gone from the table and the database
        String deleted = (String) keys.getValueAt(0, 6);
        onEdt(() -> {
            keys.setRowSelectionInterval(0, 0);
            button(null, "Delete").doClick();
        });
        assertEquals(2, keys.getRowCount());
        assertEquals("2", m.getRecordCountField().getText());
        assertNull(new EZLicenseKeyDB().findRow(deleted));

        // export what is left
        onEdt(() -> {
            keys.setRowSelectionInterval(0, 1);
            button("xit/export.xit").doClick();
        });
        String exported = new String(Files.readAllBytes(xml.toPath()));
        assertTrue(exported.contains(serverKey));
        assertTrue(exported.contains((String) keys.getValueAt(0, 7)));
        assertTrue(watcher.seen.toString(), watcher.seen.toString().contains("Export Summary|2 records were successfully exported."));
    }

    @Test
    public void generationRules() throws Exception {
        JTable keys = m.getActiveKeysTable();
        onEdt(() -> {
            m.getCustomerField().setText("Acme");
            m.getProductField().setText("Prod2");
            m.getAutoGenerateKeysToggle().setSelected(true);
        });
        // model and type codes: machine (1,2), Orion floating (1,3), named users (2,4), CPU MHz (2,3)
        int[][] choices = {{0, 1}, {0, 2}, {1, 1}, {1, 3}};
        int[][] codes = {{1, 2}, {1, 3}, {2, 4}, {2, 3}};
        for (int i = 0; i < choices.length; i++) {
            final int[] c = choices[i];
            onEdt(() -> {
                m.getLicenseModelChooser().setSelectedIndex(c[0]);
                (c[0] == 0 ? m.getUserLicenseTypeChooser() : m.getServerLicenseTypeChooser()).setSelectedIndex(c[1]);
                m.getGenerateButton().doClick();
            });
            EZLicenseKey key = new EZLicenseKeyDB().findRow((String) keys.getValueAt(i, 6));
            assertEquals(codes[i][0], key.getLicenseModel());
            assertEquals(codes[i][1], key.getLicenseType());
        }

        // duration and quota: a metered key of quota 5 lasting 10 days
        onEdt(() -> {
            m.getLicenseModelChooser().setSelectedIndex(0);
            m.getUserLicenseTypeChooser().setSelectedIndex(0);
            m.getTimedLicenseModeToggle().setSelected(true);
            m.getDurationField().setText("10");
            m.getMeteredLicenseModeToggle().setSelected(true);
            m.getUsageQuotaField().setText("5");
            m.getGenerateButton().doClick();
        });
        EZLicenseKey key = new EZLicenseKeyDB().findRow((String) keys.getValueAt(4, 6));
        assertEquals(5, key.getQuota());
        long days = (key.getExpirationDate().getTime() - System.currentTimeMillis() + 3600000L) / 86400000L;
        assertEquals(10, days);

        // empty or non-numeric duration, quota or count: refused with a message, no key made
        String[][] bad = {{"", "5", "1"}, {"ten", "5", "1"}, {"10", "", "1"}, {"10", "0", "1"}, {"10", "5", ""}, {"10", "5", "x"}};
        for (String[] b : bad)
            onEdt(() -> {
                m.getDurationField().setText(b[0]);
                m.getUsageQuotaField().setText(b[1]);
                m.getKeyCountField().setText(b[2]);
                m.getGenerateButton().doClick();
            });
        assertEquals(5, keys.getRowCount());
        String seen = watcher.seen.toString();
        assertTrue(seen, seen.contains("Missing Expiration Duration Specification|"));
        assertTrue(seen, seen.contains("Input Data Entry Error|Expiration days value must be a positive non-zero integer."));
        assertTrue(seen, seen.contains("Missing Quota Limit Specification|"));
        assertTrue(seen, seen.contains("Input Data Entry Error|Value must be a positive integer greater than 0."));
        assertTrue(seen, seen.contains("Missing Key Count Specification|"));
        assertTrue(seen, seen.contains("Input Data Entry Error|Value must be a positive integer greater than or equal to 0."));

        // vendor units running out: the out-of-units question, the about view on yes, no key
        EzLicenseConfig config = BehindLicence.config();
        long units = config.getQuotaBalance();
        config.setQuotaBalance(0);
        VendorLicense.saveConfig();
        BehindLicence.recache();
        watcher.seen.clear();
        answers.put("Out of license units", JOptionPane.YES_OPTION);
        answers.put("About EasyLicenser - My License", (Consumer<JDialog>) d -> d.setVisible(false));
        try {
            onEdt(() -> {
                m.getKeyCountField().setText("1");
                m.getGenerateButton().doClick();
            });
            assertEquals(5, keys.getRowCount());
            seen = watcher.seen.toString();
            assertTrue(seen, seen.startsWith("[Out of license units|Your last-purchased EasyLicenser license quota of 1000"));
            assertTrue(seen, seen.contains("About EasyLicenser - My License|answered"));
            assertEquals(0, EzLicenseConfig.loadConfig().getQuotaBalance());
        } finally {
            config.setQuotaBalance(units);
            VendorLicense.saveConfig();
            BehindLicence.recache();
        }
    }

    /** Checks a key the way a vendor's program does, with the product's public key. */
    private static EzLicenseInfo check(String key, String user, String product, String password) throws Exception {
        EzLicenseInfo info = new EzLicenseInfo();
        info.checkLicenseKey(key, null, null, 7, 0, 10, 365, 100, user, 0, product, PkCrypt.makePublicKey(password));
        return info;
    }

    /** Answers a chooser view by selecting the named row and pressing OK. */
    private static Consumer<JDialog> pick(String view, String name) {
        return d -> {
            JOptionPane pane = (JOptionPane) Resource.getCore(view);
            JTable table = (JTable) ((JComponent) pane.getMessage()).getClientProperty("table");
            for (int row = 0; row < table.getRowCount(); row++)
                if (name.equals(table.getValueAt(row, 0)))
                    table.setRowSelectionInterval(row, row);
            pane.setValue(JOptionPane.OK_OPTION);
        };
    }

    /** The main window's button opening the given view (and with the given text, if not null). */
    private static JButton button(String view, String text) {
        return find(frame.getContentPane(), view, text);
    }

    private static JButton button(String view) {
        return button(view, null);
    }

    private static JButton find(Component c, String view, String text) {
        if (c instanceof JButton) {
            JButton b = (JButton) c;
            Hyperlink link = (Hyperlink) b.getClientProperty("dialogURI");
            if ((view == null || link != null && view.equals(link.getURL())) && (text == null || text.equals(b.getText())))
                return b;
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                JButton b = find(child, view, text);
                if (b != null)
                    return b;
            }
        return null;
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void customer(String name) throws Exception {
        EZCustomer c = new EZCustomer();
        c.setCustomerName(name);
        c.setCreationDate(new Date());
        c.setModificationDate(new Date());
        new EZCustomerDB().insertRow(c, true);
    }

    private static void product(String name, String password, String option, String values) throws Exception {
        EZProduct p = new EZProduct();
        p.setProductName(name);
        p.setCreationDate(new Date());
        p.setModificationDate(new Date());
        p.setAppPwd(password);
        p.setAppPubkey(PkCrypt.makePublicKey(password));
        Vector options = new Vector();
        if (option != null) {
            EZProduct.OptionDataHolder o = new EZProduct.OptionDataHolder();
            o.setOptionEnabled(true);
            o.setOptionName(option);
            o.setOptionValue(values);
            options.add(o);
        }
        p.setOptionData(options);
        new EZProductDB().insertRow(p, true);
    }
}
