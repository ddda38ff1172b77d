package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.FilterProductsMediator;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.actions.ProductCRUDAction;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;
import com.vs.ezlicmgrgui.models.OptionsEditorTableModel;
import com.vs.ezlicrun.PkCrypt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Products: the define, manage and details views, behind the vendor licence check. */
public class ProductsTest {
    private static final Map<String, Object> answers = new HashMap<String, Object>();
    private static DialogWatcher watcher;
    private static JFrame frame;

    @BeforeClass
    public static void licensed() throws Exception {
        BehindLicence.enter();
        // Declines adding another, so each create handles one product; confirms each delete.
        answers.put("Product Added.  Add Another?", JOptionPane.NO_OPTION);
        answers.put("Are You Sure?", JOptionPane.YES_OPTION);
        watcher = DialogWatcher.start(answers);
        frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
    }

    @AfterClass
    public static void back() {
        watcher.finish();
        BehindLicence.leave();
    }

    @Before
    public void nothingSeenYet() {
        // Each test asserts on the full list of dialogs, so dialogs from earlier tests are dropped
        // first.
        watcher.seen.clear();
    }

    /** Fills the define-product form: name, password, and options as name/value pairs. */
    private static ProductCRUDAction define(String name, String pwd, String... options) throws Exception {
        JDialog create = (JDialog) Resource.getCore("xit/createProduct.xit");
        final ProductCRUDAction crud = (ProductCRUDAction) create.getRootPane().getClientProperty("crud");
        // Options must come as name/value pairs; an odd count fails on the missing value. Each row
        // is added with its first column ticked.
        SwingUtilities.invokeAndWait(() -> {
            crud.getProductNameField().setText(name);
            crud.getAppPwdField().setText(pwd);
            OptionsEditorTableModel m = (OptionsEditorTableModel) crud.getOptionsTable().getModel();
            // The create form is one shared instance, so rows left by an earlier call are removed
            // first. A crud returned by an earlier call still reads this same form.
            m.setRowCount(0);
            for (int i = 0; i < options.length; i += 2)
                m.addRow(new Object[] {Boolean.TRUE, options[i], options[i + 1]});
        });
        return crud;
    }

    private static void click(String view, String button) throws Exception {
        final AbstractButton b = (AbstractButton) ((JDialog) Resource.getCore(view)).getRootPane().getClientProperty(button);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @Test
    public void productIsCreatedFoundShownUpdatedAndDeleted() throws Exception {
        define("Gizmo", "gizmo-pw", "edition", "standard;professional", "seats", "5;10;25");
        click("xit/createProduct.xit", "createButton");
        // Seen entries read as title|message.
        assertTrue(watcher.seen.toString(), watcher.seen.get(0).startsWith("Product Added.  Add Another?|Added product 'Gizmo'."));

        // Manage Products: find by name, then the details of the one found
        JDialog manage = (JDialog) Resource.getCore("xit/manageProducts.xit");
        final FilterProductsMediator fm = (FilterProductsMediator) manage.getRootPane().getClientProperty("mediator");
        final JTable products = fm.getProductsTable();
        SwingUtilities.invokeAndWait(() -> {
            // Part of the name is enough: izm finds Gizmo, one row.
            fm.getProductField().setText("izm");
            fm.getFindAction().setEnabled(true);
        });
        click("xit/manageProducts.xit", "findButton");
        assertEquals(1, products.getRowCount());
        assertEquals("1", fm.getRecordCountField().getText());
        SwingUtilities.invokeAndWait(() -> products.setRowSelectionInterval(0, 0));
        assertTrue(fm.getShowDetailsAction().isEnabled() && fm.getDeleteAction().isEnabled());

        // details is modal: it is opened from the event queue and driven from here
        final JDialog details = (JDialog) Resource.getCore("xit/productDetails.xit");
        final ProductCRUDAction d = (ProductCRUDAction) details.getRootPane().getClientProperty("crud");
        SwingUtilities.invokeLater(((AbstractButton) manage.getRootPane().getClientProperty("detailsButton"))::doClick);
        // Polls up to 50 × 100 ms, about five seconds, for the modal details dialog to appear
        // before driving it from here.
        for (int i = 0; i < 50 && !details.isShowing(); i++)
            Thread.sleep(100);
        assertTrue(details.isShowing());
        assertEquals("Gizmo", d.getProductNameField().getText());
        assertEquals(PkCrypt.makePublicKey("gizmo-pw"), d.getAppPubkeyField().getText());
        JTable options = d.getOptionsTable();
        assertEquals(2, options.getRowCount());
        assertEquals("5;10;25", options.getValueAt(1, 2));
        SwingUtilities.invokeAndWait(() -> {
            ((OptionsEditorTableModel) options.getModel()).addRow(new Object[] {Boolean.FALSE, "region", "eu;us"});
            d.getAppPwdField().setText("gizmo-pw2");
        });
        click("xit/productDetails.xit", "updateButton");
        // Closing ends the modal call started with invokeLater; the loop below waits for the
        // dialog to hide.
        click("xit/productDetails.xit", "closeButton");
        for (int i = 0; i < 50 && details.isShowing(); i++)
            Thread.sleep(100);
        assertFalse(details.isShowing());
        EZProduct stored = new EZProductDB().findRow("Gizmo");
        assertEquals(3, stored.getOptionData().size());
        assertEquals(PkCrypt.makePublicKey("gizmo-pw2"), stored.getAppPubkey());

        // its keys: the keys dialog opens filtered to the product
        final JDialog keys = (JDialog) Resource.getCore("xit/manageKeys.xit");
        FilterKeysMediator km = (FilterKeysMediator) keys.getRootPane().getClientProperty("fmediator");
        SwingUtilities.invokeAndWait(() -> products.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeLater(((AbstractButton) manage.getRootPane().getClientProperty("manageKeysButton"))::doClick);
        for (int i = 0; i < 50 && !keys.isShowing(); i++)
            Thread.sleep(100);
        // Opening keys for the selected product puts its name, in quotes, into the keys filter.
        assertEquals("\"Gizmo\"", km.getProductField().getText());
        SwingUtilities.invokeAndWait(() -> keys.setVisible(false));
        // Hiding the keys dialog clears its product filter, but not at once, so the field is
        // polled.
        for (int i = 0; i < 50 && km.getProductField().getText().length() > 0; i++)
            Thread.sleep(100);
        assertEquals("", km.getProductField().getText());

        // the main window's options table shows the chosen product's options
        final Mediator m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        SwingUtilities.invokeAndWait(() -> {
            m.getProductField().setText("Gizmo");
            // No focus change happens here, so the product field's verifier is called directly.
            // The options table is checked only after it has run.
            assertTrue(m.getProductField().getInputVerifier().verify(m.getProductField()));
        });
        JTable chosen = m.getOptionsTable();
        assertEquals(3, chosen.getRowCount());
        assertEquals("seats", chosen.getValueAt(1, 1));
        // Each option shows the first value of its list: 5 from 5;10;25.
        assertEquals("5", chosen.getValueAt(1, 2));

        SwingUtilities.invokeAndWait(() -> products.setRowSelectionInterval(0, 0));
        click("xit/manageProducts.xit", "deleteButton");
        assertNull(new EZProductDB().findRow("Gizmo"));
        assertEquals(0, products.getRowCount());
        assertEquals(watcher.seen.toString(), 4, watcher.seen.size()); // added, updated, no keys, are you sure
        // Leaves the shared manage dialog and main window empty for the other tests.
        SwingUtilities.invokeAndWait(() -> {
            fm.clearFields();
            m.getProductField().setText("");
            ((OptionsChooserTableModel) chosen.getModel()).setRowCount(0);
        });
    }

    @Test
    public void productsAreExportedAndImportedBack() throws Exception {
        // The colon inside 5:10 must come back unchanged after export and import. Beta has no
        // options at all.
        define("Alpha", "alpha-pw", "edition", "standard;gold", "seats", "5:10;25");
        click("xit/createProduct.xit", "createButton");
        define("Beta", "beta-pw");
        click("xit/createProduct.xit", "createButton");
        File file = new File(BehindLicence.enter(), "export/products.csv");
        // Both file dialogs get the same file, so import reads what export wrote.
        answers.put("Export", file);
        answers.put("Import", file);

        // Export Products: the manage dialog in export mode; the selected products go to the file
        JDialog manage = (JDialog) Resource.getCore("xit/manageProducts.xit");
        final FilterProductsMediator fm = (FilterProductsMediator) manage.getRootPane().getClientProperty("mediator");
        final JTable products = fm.getProductsTable();
        SwingUtilities.invokeAndWait(() -> {
            fm.setExportMode(true);
            fm.getProductField().setText("");
        });
        click("xit/manageProducts.xit", "findButton");
        // Selects every listed row. The empty name lists both new products; an empty table would
        // make the range end -1 and throw.
        SwingUtilities.invokeAndWait(() -> products.setRowSelectionInterval(0, products.getRowCount() - 1));
        assertTrue(fm.getExportAction().isEnabled());
        assertFalse(fm.getDeleteAction().isEnabled());
        click("xit/manageProducts.xit", "exportButton");
        assertTrue(watcher.seen.toString(), watcher.seen.contains("Export Summary|2 records were successfully exported."));
        SwingUtilities.invokeAndWait(() -> {
            fm.setExportMode(false);
            fm.clearFields();
        });

        // Import Products from the main window, after they are gone
        new EZProductDB().deleteRow("Alpha");
        new EZProductDB().deleteRow("Beta");
        JMenuItem item = null;
        // Each menu's first sub-element is its popup. The item is matched by text and stays null
        // if no menu has it.
        for (MenuElement menu : frame.getJMenuBar().getSubElements())
            for (MenuElement e : menu.getSubElements()[0].getSubElements())
                if ("Import Products...".equals(((JMenuItem) e).getText()))
                    item = (JMenuItem) e;
        SwingUtilities.invokeAndWait(item::doClick);
        assertTrue(watcher.seen.toString(), watcher.seen.get(watcher.seen.size() - 1).startsWith("Import Summary|Total records processed during import: 2"));
        EZProduct alpha = new EZProductDB().findRow("Alpha");
        assertEquals(PkCrypt.makePublicKey("alpha-pw"), alpha.getAppPubkey());
        assertEquals("5:10;25", ((EZProduct.OptionDataHolder) alpha.getOptionData().get(1)).getOptionValue());
        assertEquals(0, new EZProductDB().findRow("Beta").getOptionData().size());
        new EZProductDB().deleteRow("Alpha");
        new EZProductDB().deleteRow("Beta");
    }

    @Test
    public void optionValuesPasswordAndNameAreChecked() throws Exception {
        // an option without a value is refused and nothing is stored
        ProductCRUDAction crud = define("Widget", "widget-pw", "edition", "standard;gold", "seats", "");
        click("xit/createProduct.xit", "createButton");
        assertEquals("[Invalid Product Option|Product option name and value must both be specified]", watcher.seen.toString());
        assertNull(new EZProductDB().findRow("Widget"));

        // with values it is stored, with the public key of its application password shown
        define("Widget", "widget-pw", "edition", "standard;gold", "seats", "5;10");
        click("xit/createProduct.xit", "createButton");
        assertEquals(PkCrypt.makePublicKey("widget-pw"), new EZProductDB().findRow("Widget").getAppPubkey());
        // After a successful create the public key field is empty. After the refused duplicate
        // below, it shows the key of the new password instead.
        assertEquals("", crud.getAppPubkeyField().getText());

        // the same name again is refused and the first product stays
        watcher.seen.clear();
        define("Widget", "other-pw");
        click("xit/createProduct.xit", "createButton");
        assertEquals("[Message|Error adding product 'Widget':\nProduct 'Widget' already exists.]", watcher.seen.toString());
        assertEquals(PkCrypt.makePublicKey("widget-pw"), new EZProductDB().findRow("Widget").getAppPubkey());
        assertEquals(PkCrypt.makePublicKey("other-pw"), crud.getAppPubkeyField().getText());

        // a key is not generated with an option value outside the product's list
        EZCustomer c = new EZCustomer();
        c.setCustomerName("Widget Buyer");
        new EZCustomerDB().insertRow(c, true);
        final Mediator m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        SwingUtilities.invokeAndWait(() -> {
            m.getCustomerField().setText("Widget Buyer");
            m.getProductField().setText("Widget");
            // Run so the options table holds Widget's rows before one is changed; its result is
            // not used.
            m.getProductField().getInputVerifier().verify(m.getProductField());
            // 7 is not among the seats values 5;10.
            m.getOptionsTable().setValueAt("7", 1, 2);
        });
        watcher.seen.clear();
        SwingUtilities.invokeAndWait(m.getGenerateButton()::doClick);
        assertEquals("[Data Entry Error|Invalid value specified for option 'seats']", watcher.seen.toString());
        // Clears the shared main window and create form for later tests.
        SwingUtilities.invokeAndWait(() -> {
            m.getCustomerField().setText("");
            m.getProductField().setText("");
            ((OptionsChooserTableModel) m.getOptionsTable().getModel()).setRowCount(0);
            crud.getProductNameField().setText("");
            crud.getAppPwdField().setText("");
            crud.getAppPubkeyField().setText("");
        });
        new EZProductDB().deleteRow("Widget");
        new EZCustomerDB().deleteRow("Widget Buyer");
    }
}
