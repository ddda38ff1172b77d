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
import com.vs.ezlicmgrgui.FilterCustomersMediator;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.actions.CustomerCRUDAction;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Customers from the manager's windows: create, find, details and update, delete, import. */
public class CustomersTest {
    private static final String[] NAMES = {"Acme Test", "Globex Test", "Initech Test", "Newco Test"};
    private static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
    private static DialogWatcher watcher;
    private static JFrame frame;
    private static JDialog manage;
    private static FilterCustomersMediator fcm;

    @BeforeClass
    public static void licensed() throws Exception {
        BehindLicence.enter();
        frame = (JFrame) Resource.getCore("xit/ezlmpro.xit");
        manage = (JDialog) Resource.getCore("xit/manageCustomers.xit");
        fcm = (FilterCustomersMediator) manage.getRootPane().getClientProperty("mediator");
    }

    @AfterClass
    public static void back() {
        BehindLicence.leave();
    }

    @Before
    public void watch() {
        answers.clear();
        watcher = DialogWatcher.start(answers);
    }

    @After
    public void cleanUp() throws Exception {
        watcher.finish();
        SwingUtilities.invokeAndWait(() -> {
            fcm.clearFields();
            manage.setVisible(false);
        });
        EZCustomerDB db = new EZCustomerDB();
        for (String n : NAMES)
            if (db.findRow(n) != null)
                db.deleteRow(n);
    }

    private static EZCustomer customer(String name, String created, String city, String notes) throws Exception {
        EZCustomer c = new EZCustomer();
        c.setCustomerName(name);
        c.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse(created));
        c.setModificationDate(c.getCreationDate());
        c.setCity(city);
        c.setNotes(notes);
        new EZCustomerDB().insertRow(c, true);
        return c;
    }

    private static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            return (AbstractButton) c;
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents();
        for (Component child : children) {
            AbstractButton b = child instanceof Container ? button(child, text) : null;
            if (b != null)
                return b;
        }
        return null;
    }

    private static void click(Component window, String text) throws Exception {
        final AbstractButton b = button(window, text);
        assertNotNull(text, b);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    private static void find(String name, String from, String to, String notes) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            fcm.getCustomerField().setText(name);
            fcm.getFromDateField().setText(from);
            fcm.getToDateField().setText(to);
            fcm.getNotesField().setText(notes);
        });
        click(manage, "Find");
    }

    private static void waitShowing(JDialog d, boolean showing) throws Exception {
        for (int i = 0; i < 100 && d.isShowing() != showing; i++)
            Thread.sleep(100);
        assertEquals(showing, d.isShowing());
    }

    @Test
    public void createRefusesAMissingNameABadEmailAndADuplicateName() throws Exception {
        JDialog create = (JDialog) Resource.getCore("xit/createCustomer.xit");
        final CustomerCRUDAction crud = (CustomerCRUDAction) create.getRootPane().getClientProperty("crud");
        assertEquals("http://", crud.getWebSiteField().getText());

        click(create, "Create");
        SwingUtilities.invokeAndWait(() -> {
            crud.getCompanyNameField().setText("Acme Test");
            crud.getCityField().setText("Springfield");
            crud.getCompanyEmailField().setText("sales@acme");
            crud.getNotesField().setText("gold");
        });
        click(create, "Create");
        assertNull(new EZCustomerDB().findRow("Acme Test"));
        SwingUtilities.invokeAndWait(() -> crud.getCompanyEmailField().setText("sales@acme.com"));
        click(create, "Create");
        EZCustomer c = new EZCustomerDB().findRow("Acme Test");
        assertEquals("sales@acme.com", c.getEmail());
        assertEquals("gold", c.getNotes());
        assertEquals("", crud.getCompanyNameField().getText());

        SwingUtilities.invokeAndWait(() -> crud.getCompanyNameField().setText("Acme Test"));
        click(create, "Create");
        click(create, "Clear");
        assertEquals("Acme Test", crud.getCompanyNameField().getText());
        answers.put("Discard changes?", JOptionPane.YES_OPTION);
        click(create, "Close");
        assertFalse(create.isShowing());
        assertEquals("", crud.getCompanyNameField().getText());
        assertEquals("[Data Entry Error|Please provide a value for the Company Name, "
                + "Data Entry Error|Please provide a valid value for the Company E-Mail Address, "
                + "Message|Added customer 'Acme Test', "
                + "Customer Added.  Add Another?|Added customer 'Acme Test'. Create another customer?, "
                + "Message|Error adding customer 'Acme Test':\nCustomer 'Acme Test' already exists., "
                + "Discard changes?|You have edited the customer details.\nDo you want to discard the changes?]",
                watcher.seen.toString());
    }

    @Test
    public void findFiltersByNameCreationDatesAndNotes() throws Exception {
        customer("Acme Test", "2025-01-10", "Springfield", "gold since 2020");
        customer("Globex Test", "2025-06-10", "Shelbyville", "");
        customer("Initech Test", "2025-09-10", "Austin", "Silver");
        JTable table = fcm.getCustomersTable();
        assertFalse(fcm.getShowDetailsAction().isEnabled());

        find("test", "", "", "");
        assertEquals(3, table.getRowCount());
        assertEquals("3", fcm.getRecordCountField().getText());
        assertEquals("Springfield", table.getValueAt(0, 2));
        find("\"Globex Test\"", "", "", "");
        assertEquals(1, table.getRowCount());
        find("test", "2025-06-10", "2025-09-10", "");
        assertEquals(2, table.getRowCount());
        assertEquals("Globex Test", table.getValueAt(0, 0));
        find("test", "", "", "silver");
        assertEquals(1, table.getRowCount());
        assertEquals("Initech Test", table.getValueAt(0, 0));
        find("test", "2026-01-01", "", "");
        assertEquals(0, table.getRowCount());
        assertEquals("[No Records Found|No matching customer records were found!]", watcher.seen.toString());
    }

    @Test
    public void detailsShowsACustomerAndUpdatesIt() throws Exception {
        customer("Globex Test", "2025-06-10", "Shelbyville", "");
        JDialog details = (JDialog) Resource.getCore("xit/customerDetails.xit");
        final CustomerCRUDAction crud = (CustomerCRUDAction) details.getRootPane().getClientProperty("crud");
        find("Globex Test", "", "", "");
        SwingUtilities.invokeAndWait(() -> fcm.getCustomersTable().setRowSelectionInterval(0, 0));
        assertTrue(fcm.getShowDetailsAction().isEnabled());

        final AbstractButton detailsButton = button(manage, "Details...");
        SwingUtilities.invokeLater(detailsButton::doClick);
        waitShowing(details, true);
        assertEquals("Shelbyville", crud.getCityField().getText());
        assertEquals("2025-06-10", crud.getCreationDateField().getText());
        SwingUtilities.invokeAndWait(() -> {
            crud.getCityField().setText("Capital City");
            crud.getContactPhoneField().setText("555-0200");
        });
        click(details, "Update");
        click(details, "Close");
        waitShowing(details, false);

        EZCustomer c = new EZCustomerDB().findRow("Globex Test");
        assertEquals("Capital City", c.getCity());
        assertEquals("555-0200", c.getContactInfo().getPhone());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-10"), c.getCreationDate());
        assertEquals("[Message|Updated customer 'Globex Test']", watcher.seen.toString());
    }

    @Test
    public void deleteRemovesTheSelectedCustomerAfterConfirmation() throws Exception {
        customer("Acme Test", "2025-01-10", "Springfield", "");
        customer("Initech Test", "2025-09-10", "Austin", "");
        find("test", "", "", "");
        SwingUtilities.invokeAndWait(() -> fcm.getCustomersTable().setRowSelectionInterval(1, 1));
        click(manage, "Delete");
        assertNotNull(new EZCustomerDB().findRow("Initech Test"));

        answers.put("Are You Sure?", JOptionPane.YES_OPTION);
        click(manage, "Delete");
        assertNull(new EZCustomerDB().findRow("Initech Test"));
        assertNotNull(new EZCustomerDB().findRow("Acme Test"));
        assertEquals(1, fcm.getCustomersTable().getRowCount());
        assertEquals("1", fcm.getRecordCountField().getText());
        assertFalse(fcm.getDeleteAction().isEnabled());
    }

    @Test
    public void manageKeysOpensTheKeysDialogFilteredToTheSelectedCustomer() throws Exception {
        customer("Acme Test", "2025-01-10", "Springfield", "");
        customer("Globex Test", "2025-06-10", "Shelbyville", "");
        EZLicenseKey acme = KeysDialogTest.makeKey("Acme Test", 30, -1, false);
        EZLicenseKey globex = KeysDialogTest.makeKey("Globex Test", 30, -1, false);
        JDialog keys = (JDialog) Resource.getCore("xit/manageKeys.xit");
        FilterKeysMediator fkm = (FilterKeysMediator) keys.getRootPane().getClientProperty("fmediator");
        try {
            find("test", "", "", "");
            SwingUtilities.invokeAndWait(() -> fcm.getCustomersTable().setRowSelectionInterval(0, 0));
            final AbstractButton manageKeys = button(manage, "Manage Keys...");
            SwingUtilities.invokeLater(manageKeys::doClick);
            waitShowing(keys, true);
            assertEquals("\"Acme Test\"", fkm.getCustomerField().getText());
            assertEquals(1, fkm.getActiveKeysTable().getRowCount());
            assertEquals(acme.getId(), fkm.getActiveKeysTable().getValueAt(0, 6));
            click(keys, "Close");
            waitShowing(keys, false);
            for (int i = 0; i < 50 && fkm.getCustomerField().getText().length() > 0; i++)
                Thread.sleep(100);
            assertEquals("", fkm.getCustomerField().getText());
        } finally {
            new EZLicenseKeyDB().deleteRow(acme.getId());
            new EZLicenseKeyDB().deleteRow(globex.getId());
        }
    }

    @Test
    public void exportWritesTheSelectedCustomersAsXmlCsvOrTabAndTheXmlImportsBack() throws Exception {
        customer("Acme Test", "2025-01-10", "Springfield", "gold\nsince 2020");
        customer("Globex Test", "2025-06-10", "Shelbyville", "");
        File dir = Files.createTempDirectory("export").toFile();
        find("test", "", "", "");
        for (String ext : new String[] {"xml", "csv", "tab"}) {
            answers.put("Export", new File(dir, "customers." + ext));
            SwingUtilities.invokeAndWait(() -> fcm.getCustomersTable().setRowSelectionInterval(0, 1));
            click(manage, "Export...");
        }
        String csv = new String(Files.readAllBytes(new File(dir, "customers.csv").toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("Acme Test,2025-01-10,2025-01-10,"));
        assertTrue(csv, csv.contains(",gold|since 2020\nGlobex Test,"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "customers.tab").toPath()), "UTF-8")
                .startsWith("Acme Test\t2025-01-10\t"));

        new EZCustomerDB().deleteRow("Acme Test");
        new EZCustomerDB().deleteRow("Globex Test");
        answers.put("Import", new File(dir, "customers.xml"));
        click(frame, "Import Customers...");
        assertEquals("gold\nsince 2020", new EZCustomerDB().findRow("Acme Test").getNotes());
        assertEquals("Shelbyville", new EZCustomerDB().findRow("Globex Test").getCity());
        assertEquals("Export Summary|2 records were successfully exported.", watcher.seen.get(1));
        assertEquals(8, watcher.seen.size());
    }

    @Test
    public void importReadsAnXmlFileAndKeepsOrReplacesExistingCustomers() throws Exception {
        File xml = Files.createTempFile("customers", ".xml").toFile();
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<customer-list>\n"
                + "<customer create-date=\"2025-01-10\" mod-date=\"2025-01-10\" customer-name=\"Acme Test\" city=\"Springfield\">\n"
                + "  <contact first-name=\"Ann\" />\n  <isv-representative >\n        <text>gold</text>\n  </isv-representative>\n"
                + "</customer>\n</customer-list>\n").getBytes("UTF-8"));
        answers.put("Import", xml);
        click(frame, "Import Customers...");
        EZCustomer c = new EZCustomerDB().findRow("Acme Test");
        assertEquals("Ann", c.getContactInfo().getFirstName());
        assertEquals("gold", c.getNotes());

        c.setCity("Elsewhere");
        new EZCustomerDB().updateRow(c);
        JFileChooser chooser = (JFileChooser) Resource.getCore("xit/import.xit");
        final JRadioButton ignore = (JRadioButton) chooser.getClientProperty("ignoreDupRecsRadio");
        final JRadioButton accept = (JRadioButton) chooser.getClientProperty("acceptDupRecsRadio");
        SwingUtilities.invokeAndWait(() -> ignore.setSelected(true));
        click(frame, "Import Customers...");
        assertEquals("Elsewhere", new EZCustomerDB().findRow("Acme Test").getCity());
        SwingUtilities.invokeAndWait(() -> accept.setSelected(true));
        click(frame, "Import Customers...");
        assertEquals("Springfield", new EZCustomerDB().findRow("Acme Test").getCity());
        SwingUtilities.invokeAndWait(() -> ((JRadioButton) chooser.getClientProperty("errorDupRecsRadio")).setSelected(true));
        assertTrue(watcher.seen.toString(), watcher.seen.get(1).startsWith(
                "Import Summary|Total records processed during import: 1\nNumber of records successfully processed: 1"));
        assertTrue(watcher.seen.toString(), watcher.seen.get(3).contains("Number of duplicate records discarded: 1."));
        assertTrue(watcher.seen.toString(), watcher.seen.get(5).contains("Number of duplicate records applied: 1."));
    }

    @Test
    public void anUnknownCustomerOnTheMainWindowOffersToCreateItWithTheNameFilledIn() throws Exception {
        final Mediator m = (Mediator) frame.getRootPane().getClientProperty("mediator");
        final JTextField field = (JTextField) m.getCustomerField();
        JDialog create = (JDialog) Resource.getCore("xit/createCustomer.xit");
        final Boolean[] verified = {null};
        answers.put("", JOptionPane.YES_OPTION);
        SwingUtilities.invokeAndWait(() -> field.setText("Newco Test"));
        SwingUtilities.invokeLater(() -> verified[0] = field.getInputVerifier().verify(field));
        waitShowing(create, true);
        assertEquals("Newco Test", ((JTextField) create.getRootPane().getClientProperty("companyNameField")).getText());

        answers.put("Discard changes?", JOptionPane.YES_OPTION);
        click(create, "Close");
        waitShowing(create, false);
        for (int i = 0; i < 50 && verified[0] == null; i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> field.setText(""));
        assertEquals(Boolean.FALSE, verified[0]);
        assertTrue(field.getInputVerifier() != null);
        assertEquals("|This customer does not exist yet. Would you like to create it?", watcher.seen.get(0));
    }
}
