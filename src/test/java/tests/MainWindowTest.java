package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elmerix.PropertyMap;
import com.elmerix.Resource;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicmgrgui.actions.VendorLicenseAction;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window and the about view, opened behind the vendor licence check. */
public class MainWindowTest {
    /**
     * Concurrent because an answer is added mid-test, while the watcher started in licensed()
     * already holds the map.
     */
    private static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
    private static DialogWatcher watcher;

    @BeforeClass
    public static void licensed() throws Exception {
        BehindLicence.enter();
        watcher = DialogWatcher.start(answers);
    }

    @AfterClass
    public static void back() {
        watcher.finish();
        BehindLicence.leave();
    }

    @Test
    public void mainWindowOpensWiredAndTheServerModelSwitchesTheParameters() throws Exception {
        final JFrame frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        assertNotNull(frame);
        // The view is built once, and later lookups must return the same frame, so other tests see
        // the state left here.
        assertSame(frame, Resource.getCore("xit/ezlmpro.xit"));
        final Mediator m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        assertSame(m, EZLicenseManager.GetMediator());
        assertEquals("License Manager Console - EasyLicenser Professional Edition", frame.getTitle());
        assertEquals(3, m.getLicenseParsTabbedPane().getTabCount());
        assertEquals(2, m.getLicenseModelChooser().getItemCount());
        assertEquals(3, m.getUserLicenseTypeChooser().getItemCount());
        assertNotNull(m.getDurationField().getInputVerifier());
        assertNotNull(m.getUsageQuotaField().getInputVerifier());
        assertNotNull(m.getKeyCountField().getInputVerifier());
        assertEquals(8, m.getActiveKeysTable().getModel().getColumnCount());
        assertEquals(3, m.getOptionsTable().getColumnCount());
        assertNotNull(m.getGenerateButton().getClientProperty("vmediator"));
        assertNotNull(m.getRegisterMenuItem());
        assertFalse(m.getGenerateButton().isEnabled());

        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            m.getCustomerField().setText("Acme");
            m.getProductField().setText("Widget");
        });
        // the Mediator enables generation; key buttons wait for a selected key
        assertTrue(m.getGenerateButton().isEnabled());
        assertFalse(m.getDeleteKeys().isEnabled());

        SwingUtilities.invokeAndWait(() -> m.getLicenseModelChooser().setSelectedIndex(1));
        assertEquals("server", ((PropertyMap) m.getLicenseModelChooser().getSelectedItem()).getKey());
        assertTrue(m.getServerLicenseTypeChooser().isShowing());
        assertFalse(m.getUserLicenseTypeChooser().isShowing());
        assertEquals(0, m.getLicenseParsTabbedPane().getSelectedIndex());

        SwingUtilities.invokeAndWait(() -> m.getServerLicenseTypeChooser().setSelectedIndex(2));
        assertEquals("CPU Limit:", m.getServerLicenseDataLabel().getText());
        assertEquals("host", m.getHostName());

        SwingUtilities.invokeAndWait(() -> {
            m.getLicenseModelChooser().setSelectedIndex(0);
            m.getUserLicenseTypeChooser().setSelectedIndex(2);
        });
        assertTrue(m.getUserLicenseTypeChooser().isShowing());
        assertEquals("Server User[@Host]:", m.getUserLicenseDataLabel().getText());
        assertTrue(m.getNetworkUserLimitDataField().isVisible());
        assertFalse(m.getCustomKeyDataField().isEnabled());

        // Puts the shared frame back as it was found: user type 0, empty customer and product,
        // hidden.
        SwingUtilities.invokeAndWait(() -> {
            m.getUserLicenseTypeChooser().setSelectedIndex(0);
            m.getCustomerField().setText("");
            m.getProductField().setText("");
            frame.setVisible(false);
        });
        assertFalse(m.getNetworkUserLimitDataField().isVisible());
        // No dialog may come up during this walk. The list is printed on failure.
        assertTrue(watcher.seen.toString(), watcher.seen.isEmpty());
    }

    @Test
    public void aboutShowsTheVendorLicenceAndRefreshes() throws Exception {
        JDialog about = (JDialog) Resource.getCore("xit/about.xit");
        assertNotNull(about);
        VendorLicenseAction vla = (VendorLicenseAction) about.getRootPane().getClientProperty("vmediator");
        JTextComponent shown = vla.getDisplayField();
        assertTrue(shown.getText(), shown.getText().contains("Edition: Professional"));
        assertTrue(shown.getText().contains("Licensed to user: tester"));

        VendorLicense.getConfig().setQuotaBalance(995);
        vla.refreshDisplayData();
        assertTrue(shown.getText(), shown.getText().contains("License units remaining: 995"));

        // opened again from About / My License... after the configuration changed: shows it as it is now
        Date registered = BehindLicence.config().getRegisterDate();
        BehindLicence.config().setQuotaBalance(321);
        BehindLicence.config().setRegisterDate(null);
        // A one-element array lets the lambda hand the text back.
        final String[] opened = new String[1];
        // The answer is keyed by the dialog's title and is run with the open dialog. It reads the
        // text while it is shown, then disposes the dialog so the click can finish.
        answers.put(about.getTitle(), (Consumer<JDialog>) d -> {
            opened[0] = shown.getText();
            d.dispose();
        });
        try {
            JFrame frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
            // The help menu is expected last in the menu bar, with About as its last item.
            JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
            JMenuItem item = help.getItem(help.getItemCount() - 1);
            assertEquals("About / My License...", item.getText());
            // Clicked through invokeLater so this thread stays free to poll. If the dialog opens
            // modally, invokeAndWait would not return until it closed.
            SwingUtilities.invokeLater(item::doClick);
            // Waits at most 50 × 100 ms, about five seconds, for the answer to record the text.
            for (int i = 0; i < 50 && opened[0] == null; i++)
                Thread.sleep(100);
        } finally {
            // Restores the quota and register date even if the menu path fails. This also undoes
            // the 995 set above.
            BehindLicence.config().setQuotaBalance(1000);
            BehindLicence.config().setRegisterDate(registered);
        }
        assertTrue(String.valueOf(opened[0]), opened[0].contains("License units remaining: 321"));
        assertTrue(opened[0].contains("Registered: not registered"));
        // Exactly one dialog was seen, the about view, and it was handled by the answer above.
        assertEquals("[" + about.getTitle() + "|answered]", watcher.seen.toString());
    }
}
