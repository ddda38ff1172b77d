/*
 * Backs the buttons of the product management and product details dialogs. It creates, updates,
 * deletes, finds, exports and opens products, and adds or removes rows in the options editor
 * table. The setters wire in the shared text fields and options table and register this object as
 * a listener, so any edit sets the modified flag that close() checks before discarding. Successful
 * saves, the details dialog and full form resets clear that flag. Product data flows from the
 * fields and option rows through validateInputs and buildProduct into EZProductDB, and back
 * through populateFields into the same fields. Every handler except actionPerformed and close
 * first calls UninstAction.checkValidInstallation.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.FilterProductsMediator;
import com.vs.ezlicmgrgui.ProdImpExpImpl;
import com.vs.ezlicmgrgui.UIImportExport;
import com.vs.ezlicmgrgui.models.OptionsEditorTableModel;
import com.vs.ezlicmgrgui.models.ProductsTableModel;
import com.vs.ils.crypt.Crypt;
import com.vs.ils.crypt.PkCrypt;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

/**
 * This class performs the actions for the create, delete, update, details and
 * find buttons in the "Manage Products" dialog.
 */
public class ProductCRUDAction extends AbstractAction
        implements DocumentListener, TableModelListener {

    /**
     * Names of the network license server options; all share the ILS: prefix that newNlsOptions
     * and checkNlsOption look for in column 1 of the options table.
     */
    static final String ILS_SYSOPTION_PREFIX = "ILS:";
    static final String ILS_SYSOPTION_SOFTUSERLIMIT = "ILS:SOFT-USER-LIMIT";
    static final String ILS_SYSOPTION_QUOTAGRACE= "ILS:QUOTA-GRACE";
    static final String ILS_SYSOPTION_QUOTAWARNTHRESHOLD = "ILS:QUOTA-WARNING-THRESHOLD";
    static final String ILS_SYSOPTION_EXPGRACE = "ILS:EXP-DAYS-GRACE";
    static final String ILS_SYSOPTION_EXPWARNTHRESHOLD = "ILS:EXP-DAYS-WARNING-THRESHOLD";
    static final String ILS_SYSOPTION_DURATIONFLOOR = "ILS:DURATION-FLOOR";
    static final String ILS_SYSOPTION_DURATIONCEILING = "ILS:DURATION-CEILING";
    static final String ILS_SYSOPTION_CANCELCHECKOUT_PRIV = "ILS:CANCEL-CHECKOUT-PRIV";
    static final String ILS_SYSOPTION_AUDIT = "ILS:AUDIT";
    static final String ILS_SYSOPTION_KEY_SHELF_LIFE = "ILS:KEY-SHELF-LIFE-HRS";
    static final String ILS_SYSOPTION_MACHINE_IP = "ILS:MACHINE-ADDR-IP";
    static final String ILS_SYSOPTION_MACHINE_MAC = "ILS:MACHINE-ADDR-MAC";
    static final String ILS_SYSOPTION_MACHINE_FP = "ILS:MACHINE-FINGERPRINT";
    static final String ILS_SYSOPTION_MACHINE_FP_STRICTNESS = "ILS:MACHINE-FINGERPRINT-STRICTNESS";
    static final String ILS_SYSOPTION_MACHINE_FP_PWD = "ILS:MACHINE-FINGERPRINT-PWD";
    static final String ILS_SYSOPTION_LOCK_DIR = "ILS:LOCK-DIR";
    static final String ILS_SYSOPTION_NORESTORE = "ILS:INHIBIT-DB-RESTORE";
    static final String ILS_SYSOPTION_MANDATORY_PWD = "ILS:MANDATORY-PASSWORD";
    static final String ILS_SYSOPTION_RESTRICT_DOMADMIN = "ILS:RESTRICT-DOMADMIN";
    static final String ILS_SYSOPTION_SYSOPT = "ILS:SYSOPT";

    /**
     * Allowed values for the cancel-checkout privilege and directory-lock options, joined with ";"
     * into the default value strings that newNlsOptions adds.
     */
    static final String ILS_SYSOPTION_CANCELCHECKOUT_PRIV_SYS = "SYSADMIN";
    static final String ILS_SYSOPTION_CANCELCHECKOUT_PRIV_PROD = "PRODADMIN";
    static final String ILS_SYSOPTION_CANCELCHECKOUT_PRIV_DOM = "DOMADMIN";
    static final String ILS_SYSOPTION_CANCELCHECKOUT_PRIV_NONE = "NONE";
    static final String ILS_SYSOPTION_DIRLOCK_NONE = "NO";
    static final String ILS_SYSOPTION_DIRLOCK_DEFER = "DEFER";
    static final String ILS_SYSOPTION_DIRLOCK_IMMED = "IMMED";

    /**
     * Hours of key shelf life, matching the "168" default row added by newNlsOptions; 168 / 24 = 7
     * days.
     */
    static final int DEFAULT_KEY_SHELF_LIFE = 168;

    /**
     * Passed with a fixed string to Crypt.encode in newNlsOptions; the encoded result is the first
     * argument to both PkCrypt calls there.
     */
    private static String encodeKeyOne = "pkrptpttk";
    private static String encodeKeyTwo = "pcqktrzyk";
    /**
     * Plain text that newNlsOptions encrypts with the derived private key to form the value of the
     * ILS:SYSOPT row.
     */
    private static String hostedOption = "ILS:HOSTED=1";

    /**
     * Intentionally empty; each button calls its own handler method.
     */
    public void actionPerformed(ActionEvent evt) {
    }

    /**
     * Adds a new option record to the options table
     */
    public void newOption(ActionEvent evt) {
        // When the installation check fails, the handler returns without touching the table.
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        OptionsEditorTableModel model =
                (OptionsEditorTableModel) getOptionsTable().getModel();
        // The row starts blank, and validateInputs rejects any row whose trimmed name or value is
        // empty, so it must be filled in before create or update can succeed.
        model.addNewBlankRow();
    }

    /**
     * Automatically generates the standard ILS system options and adds
     * them into the table.
     */
    public void newNlsOptions(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        OptionsEditorTableModel model =
                (OptionsEditorTableModel) getOptionsTable().getModel();
        int rows = getOptionsTable().getRowCount();

        // Make sure we don't already have an ILS option defined
        for (int i=0; i < rows; i++) {
            // Column 1 holds the option name; a null name would throw at startsWith.
            String nm = (String) getOptionsTable().getValueAt(i, 1);
            // A single ILS: row aborts the whole batch, so the defaults are never added on top of
            // existing server options.
            if (nm.startsWith("ILS:")) {
                JOptionPane.showMessageDialog((JComponent)evt.getSource(),
                        "You already have one or more network license server options defined.\n" +
                        "Please delete these first if you want to start over.",
                        "Network License Server Options Found", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Now add the rows with default ILS option values
        model.addRow(new Object[]{new Boolean(false), "ILS:SOFT-USER-LIMIT", "99999"});
        model.addRow(new Object[]{new Boolean(false), "ILS:QUOTA-GRACE", "0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:QUOTA-WARNING-THRESHOLD", "0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:EXP-DAYS-GRACE", "0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:EXP-DAYS-WARNING-THRESHOLD", "0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:DURATION-FLOOR", "0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:DURATION-CEILING", "400000000"});
        // The joined value is "NONE;SYSADMIN;PRODADMIN;DOMADMIN".
        model.addRow(new Object[]{new Boolean(false), "ILS:CANCEL-CHECKOUT-PRIV",
            ILS_SYSOPTION_CANCELCHECKOUT_PRIV_NONE + ";" +
            ILS_SYSOPTION_CANCELCHECKOUT_PRIV_SYS + ";" +
            ILS_SYSOPTION_CANCELCHECKOUT_PRIV_PROD + ";" +
            ILS_SYSOPTION_CANCELCHECKOUT_PRIV_DOM
        });
        model.addRow(new Object[]{new Boolean(false), "ILS:AUDIT", "1;0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:INHIBIT-DB-RESTORE", "1;0"});
        model.addRow(new Object[]{new Boolean(false), "ILS:KEY-SHELF-LIFE-HRS", "168"});
        model.addRow(new Object[]{new Boolean(false), "ILS:MACHINE-ADDR-MAC", "00-E0-98-8F-D3-3E"});
        model.addRow(new Object[]{new Boolean(false), "ILS:MACHINE-ADDR-IP", "192.168.0.1"});
        model.addRow(new Object[]{new Boolean(false), "ILS:MACHINE-FINGERPRINT", "machine=1x2y3z..."});
        model.addRow(new Object[]{new Boolean(false), "ILS:MACHINE-FINGERPRINT-STRICTNESS", "0;1;2;3;4"});
        model.addRow(new Object[]{new Boolean(false), "ILS:MACHINE-FINGERPRINT-PWD", "mysecretfp"});
        // The joined value is "DEFER;IMMED;NO".
        model.addRow(new Object[]{new Boolean(false), "ILS:LOCK-DIR",
            ILS_SYSOPTION_DIRLOCK_DEFER + ";" +
            ILS_SYSOPTION_DIRLOCK_IMMED + ";" +
            ILS_SYSOPTION_DIRLOCK_NONE
        });
        model.addRow(new Object[]{new Boolean(false), ILS_SYSOPTION_MANDATORY_PWD, "1;0"});
        model.addRow(new Object[]{new Boolean(false), ILS_SYSOPTION_RESTRICT_DOMADMIN, "1;0"});
        
        // The system option is signed with a key pair derived from the
        // application password, or the product name when there is none
        String hstr = getAppPwdField().getText();
        // A blank or whitespace-only password falls back to the product name; for example, a
        // password of "  " with a name of "Widget" gives hstr "Widget".
        if (hstr == null || hstr.trim().equals("")) {
        	hstr = getProductNameField().getText().trim();
        }
        // Trims the password path too, since only the fallback branch trimmed.
        hstr = hstr.trim();
        // keys[1] is taken as the private key; the key pair depends only on hstr besides the fixed
        // encoded argument.
        String[] keys = PkCrypt.makeKeyPair(Crypt.encode("dyAuYCM/bV==", encodeKeyTwo, encodeKeyOne), hstr);
        String privateKey = keys[1];
        // The signed value becomes the ILS:SYSOPT row, appended after all the default rows.
        String xstr = PkCrypt.encryptWithPrivateKey(Crypt.encode("dyAuYCM/bV==", encodeKeyTwo, encodeKeyOne), hostedOption, privateKey);
        model.addRow(new Object[]{new Boolean(false), ILS_SYSOPTION_SYSOPT, xstr});
    }
    
    /**
     * Returns true at the first row whose name starts with ILS:; an empty table gives false.
     */
    boolean checkNlsOption() {
        OptionsEditorTableModel model = (OptionsEditorTableModel) getOptionsTable().getModel();
        int rows = getOptionsTable().getRowCount();

        // Check whether an ILS option is already defined
        for (int i=0; i < rows; i++) {
            String nm = (String) getOptionsTable().getValueAt(i, 1);
            if (nm.startsWith("ILS:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes one or more options from the table by removing them
     * @param evt Information about the event (i.e. source, etc).
     */
    public void deleteOptions(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        OptionsEditorTableModel tm =
                (OptionsEditorTableModel) getOptionsTable().getModel();
        // The selected count is taken once, before any removal.
        int nr = getOptionsTable().getSelectedRowCount();

        try {
            // Each pass removes the lowest selected row; JTable shifts its selection as rows go,
            // so the next getSelectedRow finds the next selected one. For example, with rows 2 and
            // 5 selected, row 2 goes first and the old row 5 is then selected at index 4. With
            // nothing selected, nr is 0 and nothing happens.
            while (nr > 0) {
                tm.removeRow(getOptionsTable().getSelectedRow());
                nr--;
            }
        } catch (Exception ex) {
            // Rows removed before an exception stay removed.
            EZLicenseManager.displaySystemError((JComponent)evt.getSource(), ex, null);
        }
    }

    /**
     * This creates the product record
     * @param evt Information about the event (i.e. source, etc).
     */
    public void create(ActionEvent evt) {
        JComponent source = (JComponent) evt.getSource();
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;
        try {
            // validateInputs has already shown its own message, so a failure just returns without
            // saving.
            if (!validateInputs()) return;
            // true stamps the creation date with the current time instead of parsing the field.
            EZProduct prod = buildProduct(true);
            // Used only as the parent of the database error message below.
            Window win = (Window) Resource.getCore("xit/manageProducts.xit");
            try {
            new EZProductDB().insertRow(prod, true);
            // The flag is cleared only after the insert succeeds.
            modified = false;
            // Any answer but Yes hides the dialog; the form is reset either way, ready for another
            // product.
            if (JOptionPane.showConfirmDialog(source,
                                "Added product '" + prod.getProductName() +
				"'. " + "Create another product?",
				"Product Added.  Add Another?",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                source.getTopLevelAncestor().setVisible(false);
            }
            resetForm(true, false);
            } catch (Exception dbErr) { 
                JOptionPane.showMessageDialog(win, 
                        "Error adding product '"+prod.getProductName() +
                        "':\n" + dbErr.getMessage(),
                        "Message", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // Catches failures from validation and buildProduct outside the database call.
            EZLicenseManager.displaySystemError((JComponent)evt.getSource(), ex, null);
        }
    }

    /**
     * This updates the product record in the database.
     * @param evt Information about the event (i.e. source, etc).
     */
    public void update(ActionEvent evt) {
        JComponent source = (JComponent) evt.getSource();
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        try {
            if (!validateInputs()) return;
            // false makes buildProduct parse the creation date field as yyyy-MM-dd; malformed text
            // throws ParseException, which reaches the outer catch.
            EZProduct prod = buildProduct(false);
            try {
            new EZProductDB().updateRow(prod);
                JOptionPane.showMessageDialog(source,
						"Updated product '" +prod.getProductName() +"'",
						"Message", JOptionPane.INFORMATION_MESSAGE);
            // The flag is cleared only after a successful update.
            modified = false; 
            } catch (Exception dbErr) {
                // Reported against the details dialog; the edited values stay in place.
                JOptionPane.showMessageDialog((Window) Resource.getCore("xit/productDetails.xit"), "Error updating product '" +prod.getProductName() +"':\n" + dbErr.getMessage(), "Message", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            EZLicenseManager.displaySystemError((JComponent)evt.getSource(), ex, null);
        }
    }

    /**
     * Deletes one or more products from the database: actually deletes the
     * selected rows in the JTable
     * @param evt Information about the event (i.e. source, etc).
     */
    public void delete(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        // Declared outside the try so the catch and finally blocks can roll back and restore
        // auto-commit.
        EZProductDB pdb=null;
        JComponent source = null;

        try {
            source = (JComponent)evt.getSource();
            // The button carries its mediator as the "mediator" client property.
            FilterProductsMediator mediator =
                    (FilterProductsMediator) source.getClientProperty("mediator");

            JTable table =  mediator.getProductsTable();
            ProductsTableModel tm = (ProductsTableModel) table.getModel();
            // The selected count is taken before any row is removed. The record count shown
            // afterwards is the number of rows left: for example, 10 rows with 3 deleted shows 7.
            int selrows = table.getSelectedRowCount();
            int nr = selrows;
		// With no selection there is no confirmation, the loop does nothing, and the count is
		// still refreshed.
		if (selrows > 0) {		
                	String message = "product";
                	if (selrows>1) message = message + "s";
                    // Any answer but Yes returns before the database is touched.
                    if (JOptionPane.showConfirmDialog(source,
                	    "Are you sure you want to delete the selected " + message + "?",
                	    "Are You Sure?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
            }
            pdb = new EZProductDB();
            // Turning auto-commit off groups all deletions into one transaction, committed after
            // the loop.
            pdb.getDbm().setAutoCommit(false);
            while (nr > 0) {
                // getSelectedRow yields the lowest selected index; removing or deselecting that
                // row moves it on to the next one.
                int rownum = table.getSelectedRow();
                String prod =
                        (String) table.getValueAt(rownum, 0);
                boolean deleted = false;
                try {
                    pdb.deleteRow(prod);
                    deleted = true;
                } catch (Exception err) {
                    // A per-product failure is reported and the loop goes on with the other
                    // selected rows.
                    JOptionPane.showMessageDialog((Window) Resource.getCore("xit/manageProducts.xit"), "Error deleting product '" +prod +"':\n" + err.getMessage(), "Message", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // A product whose database delete failed stays in the table, unselected.
                    if (deleted)
                        tm.removeRow(rownum);
                    else
                        table.removeRowSelectionInterval(rownum, rownum);
                    // nr drops in both outcomes, so the loop makes exactly selrows passes;
                    // deselecting failed rows keeps getSelectedRow from returning the same row
                    // again.
                    nr--;
                }
            }
            pdb.getDbm().commit();
            // Update the rows count and disable buttons after deletion
            mediator.getRecordCountField().setText(String.valueOf(table.getRowCount()));
            mediator.disableActionButtons();
        } catch (Exception e) {
            // Rollback errors are ignored so that the first error is the one displayed.
            if (pdb!=null) try { pdb.getDbm().rollback(); } catch (Exception e2) { }
            EZLicenseManager.displaySystemError(source, e, null);
        } finally {
            // Auto-commit is restored whether the deletion succeeded or failed.
            if (pdb!=null) pdb.getDbm().setAutoCommit(true);
        }
    }

    /**
     * This launches the details dialog
     * @param evt Information about the event (i.e. source, etc).
     */
    public void details(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        JComponent source = null;

        try {
            source = (JComponent)evt.getSource();
            FilterProductsMediator mediator =
                    (FilterProductsMediator) source.getClientProperty("mediator");
            // Gives a readable message instead of a later NullPointerException.
            if (mediator==null) throw new Exception("Mediator is null!");

            JTable table =  mediator.getProductsTable();
            ProductsTableModel prodModel = (ProductsTableModel) table.getModel();
            OptionsEditorTableModel optionsModel = (OptionsEditorTableModel) getOptionsTable().getModel();
            // Make sure old rows are cleared before you show new ones...
            optionsModel.clearAll();
            
            // When several rows are selected, only the first one is opened.
            int indx = table.getSelectedRow();

            String prodName = (String) table.getValueAt(indx, 0);
            EZProductDB pdb = new EZProductDB();
            // Loads the full record by the name shown in the table.
            EZProduct prod = pdb.findRow(prodName);

            JDialog detailsDialog = (JDialog) Resource.getCore("xit/productDetails.xit");
            if (detailsDialog==null) throw new Exception("Failure in launching product details dialog.");

            // The fields must be filled before the modal dialog is shown, because setVisible
            // blocks.
            populateFields(prod, optionsModel);
            detailsDialog.setModal(true);
            // Blocks until the details dialog closes; the reset below then runs.
            detailsDialog.setVisible(true);
            // Keeps the name fields but calls clear() on the option rows, so the next details call
            // starts clean after its own clearAll.
            resetForm(false, false);
            modified = false;
        } catch (Exception e) {
            EZLicenseManager.displaySystemError(source, e, null);
        }
    }

    /**
     * This searches for products matching the search criteria.
     * @param evt Information about the event (i.e. source, etc).
     */
    public void find(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;
        JComponent source = null;

        try {
            source = (JComponent)evt.getSource();
            FilterProductsMediator mediator =
                    (FilterProductsMediator) source.getClientProperty("mediator");
            // The table is about to be emptied, so no row stays selected for the action buttons.
            mediator.disableActionButtons();
            // The trimmed search text is the only criterion; the other two arguments are passed as
            // null.
            String key = mediator.getProductField().getText().trim();
            ProductsTableModel tm = (ProductsTableModel) mediator.getProductsTable().getModel();
            // Make sure old rows are cleared before you show new ones...
            tm.setRowCount(0);

            Vector records = new EZProductDB().getMatchingEZProducts(key, null, null);
            // The count is the number of matching records, shown even when it is zero.
            long nr = records.size();
            Enumeration e = records.elements();
            while (e.hasMoreElements()) {
                EZProduct prod = (EZProduct) e.nextElement();
                tm.addRow(new Object[]{prod.getProductName()});
            }
            mediator.getRecordCountField().setText(String.valueOf(nr));
            if (nr==0) JOptionPane.showMessageDialog(source,
                "No matching product records were found!",
                "No Records Found",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            EZLicenseManager.displaySystemError(source, e, null);
        }
    }

    /**
     * This calls the export class to export records from the table.
     * @param evt Information about the event (i.e. source, etc).
     */
    public void export(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        // Export reads the product table through the "mediator" client property of the event
        // source.
        UIImportExport.exportRecords(new Boolean(false), evt,
                new ProdImpExpImpl(), "mediator", null);
    }


    /**
     * This launches the "manage keys" dialog.
     * @param evt Information about the event (i.e. source, etc).
     */
    public void manageKeys(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        JComponent source = null;
        try {
            source = (JComponent)evt.getSource();
            FilterProductsMediator mediator =
                    (FilterProductsMediator) source.getClientProperty("mediator");
            // The keys dialog's mediator rides on the same button under "fmediator".
            FilterKeysMediator keyMediator =
                    (FilterKeysMediator) source.getClientProperty("fmediator");

            JTable table =  mediator.getProductsTable();
            ProductsTableModel prodModel = (ProductsTableModel) table.getModel();

            int indx = table.getSelectedRow();
            String prodName = (String) table.getValueAt(indx, 0);

            JDialog keysDialog = (JDialog) Resource.getCore("xit/manageKeys.xit");
            if (keysDialog==null) throw new Exception("Failure in launching manage-keys dialog.");

            // Puts the product name in double quotes, so Widget becomes "Widget", then clicks Find
            // so the keys list is filled before the dialog appears.
            keyMediator.getProductField().setText("\"" + prodName + "\"");
            keyMediator.getProductField().selectAll();
            keyMediator.getFindButton().doClick();
            keysDialog.setModal(true);
            // Blocks until the keys dialog closes; its search fields are then cleared for the next
            // use.
            keysDialog.setVisible(true);
            keyMediator.clearFields();
        } catch (Exception e) {
            EZLicenseManager.displaySystemError(source, e, null);
        }
    }

    /**
     * This clears the fields on the products details dialog.
     * @param evt Information about the event (i.e. source, etc).
     */
    public void clear(ActionEvent evt) {
        if(!UninstAction.checkValidInstallation((JComponent)evt.getSource()))
            return;

        // false keeps the name, password and public key text and leaves the modified flag
        // unchanged.
        resetForm(false, false);
    }

    /**
     * Closes the product details dialog window
     * @param evt Information about the event (i.e. source, etc).
     */
    public void close(ActionEvent evt) {
        // Ask before discarding edited data
        JComponent source = (JComponent) evt.getSource();
        try {
            // Set by any typing in the name or password fields or by any change to the options
            // table model.
            if (modified) {
              if (JOptionPane.showConfirmDialog(source,
				"You have edited the product details.\n" +
                "Do you want to discard the changes?",
                "Discard changes?",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Empties every field and clears the modified flag before hiding the dialog.
            resetForm(true, false);
            source.getTopLevelAncestor().setVisible(false);
        } catch (Exception e) { 
            EZLicenseManager.displaySystemError(source, e, null);
        }
    }


    /**
     * Builds a product purely from the current form state; isnew chooses between a fresh creation
     * date and the one shown in the field.
     */
    private EZProduct buildProduct(boolean isnew) throws Exception {
        EZProduct prod = new EZProduct();

        prod.setProductName(getProductNameField().getText().trim());

        String appPwd = getAppPwdField().getText();
        // A blank password leaves both the password and the public key unset on the product.
        if (appPwd!=null && !appPwd.trim().equals("")) {
            appPwd = appPwd.trim();
            prod.setAppPwd(appPwd);
            // Make sure you generate the public key from the application key
            String appPubkey = com.vs.ezlicrun.PkCrypt.makePublicKey(appPwd);
            prod.setAppPubkey(appPubkey);
            // The public key field has no document listener, so writing the derived key back does
            // not mark the form modified.
            getAppPubkeyField().setText(appPubkey);
        }

        // The yyyy-MM-dd pattern matches the one populateFields uses to display the date.
        prod.setCreationDate(isnew?(new java.util.Date()):(new SimpleDateFormat("yyyy-MM-dd").parse(getCreationDateField().getText().trim())));
        prod.setModificationDate(new java.util.Date());

        Vector optionVector = new Vector();
        // Columns are 0 = enabled Boolean, 1 = name, 2 = value; a non-Boolean in column 0 makes
        // the cast throw.
        for (int row=0; row < optionsTable.getRowCount(); row++) {
            EZProduct.OptionDataHolder optval = new EZProduct.OptionDataHolder();
            optval.setOptionEnabled(((Boolean)getOptionsTable().getValueAt(row, 0)).booleanValue());
            optval.setOptionName(getOptionsTable().getValueAt(row, 1).toString());
            optval.setOptionValue(getOptionsTable().getValueAt(row, 2).toString());
            optionVector.addElement(optval);
        }
        prod.setOptionData(optionVector);
        return prod;
    }

    /**
     * Copies information about the specified product into the appropriate
     * JComponents in the details dialog.
     * @param prod Product.
     * @param omodel Model that receives the product's options.
     */
    private void populateFields(EZProduct prod, OptionsEditorTableModel omodel) throws Exception {
        // setText fires the document listeners, which is why the modified flag is reset at the
        // end.
        productNameField.setText(prod.getProductName());
        appPwdField.setText(prod.getAppPwd()==null?null:prod.getAppPwd());
        appPubkeyField.setText(prod.getAppPubkey()==null?null:prod.getAppPubkey());
        creationDateField.setText(prod.getCreationDate()==null?null:new SimpleDateFormat("yyyy-MM-dd").format(prod.getCreationDate()));
        modificationDateField.setText(prod.getModificationDate()==null?null:new SimpleDateFormat("yyyy-MM-dd").format(prod.getModificationDate()));

        // Rows are appended, so the caller must clear the model first, as details does with
        // clearAll.
        Enumeration e = prod.getOptionData().elements();
        while (e.hasMoreElements()) {
            com.vs.ezlicdb.EZProduct.OptionDataHolder optval = (com.vs.ezlicdb.EZProduct.OptionDataHolder) e.nextElement();
            omodel.addNewRow(optval);
        }
        modified = false;
    }

    /**
     * This resets the form.
     * @param allfields Whether the product name, application password and
     * public key fields should be emptied as well.
     * @param clearrows Whether the option rows are cleared with clearAll()
     * instead of clear().
     */
    private void resetForm(boolean allfields, boolean clearrows) {
        OptionsEditorTableModel model = (OptionsEditorTableModel) getOptionsTable().getModel();
        // A full reset empties the identifying fields; a partial one only selects the name so it
        // can be typed over.
        if (allfields) {
            getProductNameField().setText(null);
            getAppPwdField().setText(null);
            getAppPubkeyField().setText(null);
        } else {
            getProductNameField().selectAll();
        }
        if (clearrows) {
            // Delete old rows before reentering new records
            model.clearAll();
        } else {
            model.clear();
        }
        // The flag is cleared only on a full reset; a partial reset keeps any earlier edits
        // flagged.
        if (allfields) modified = false;
        getProductNameField().requestFocus();
    }

    /**
     * This method does some basic validation of the textfields and
     * helps display error messages in cases of incorrect values.
     * @return true if validation passes; false otherwise.
     */
    private boolean validateInputs() {
        // Parent window for the error messages.
        Window win = (Window) Resource.getCore("xit/createProduct.xit");
        // Validate product name
        if (getProductNameField().getText().trim().length()<=0) {
            JOptionPane.showMessageDialog(win,
			"Please specify a product name",
			"Missing Product Name",
			JOptionPane.ERROR_MESSAGE);
	getProductNameField().requestFocus();
            return false;
        }
        // Check if the option name and value are valid
        for (int row=0; row < optionsTable.getRowCount(); row++) {
            String optname = optionsTable.getValueAt(row, 1).toString().trim();
            String optval = optionsTable.getValueAt(row, 2).toString().trim();
            if (optname.equals("") || optval.equals("")) {
                JOptionPane.showMessageDialog(win,
				"Product option name and value must both be specified",
				"Invalid Product Option",
				JOptionPane.ERROR_MESSAGE);
				return false;
            }
        }
        return true;
    }

    /* For private data items, define each of the get/set methods to return each
     * of its private data items. */

    public void setProductNameField(JTextComponent productNameField) {
        this.productNameField = productNameField;
        // Typing in the name field marks the form as modified.
        productNameField.getDocument().addDocumentListener(this);
    }

    public void setAppPwdField(JTextComponent appPwdField) {
        this.appPwdField = appPwdField;
        // Typing in the password field marks the form as modified.
        appPwdField.getDocument().addDocumentListener(this);
    }

    /**
     * Deliberately not listened to, since buildProduct writes the derived key here.
     */
    public void setAppPubkeyField(JTextComponent appPubkeyField) {
        this.appPubkeyField = appPubkeyField;
    }


    public void setCreationDateField(JTextComponent creationDateField) {
        this.creationDateField = creationDateField;
    }

    public void setModificationDateField(JTextComponent modificationDateField) {
        this.modificationDateField = modificationDateField;
    }
    
    public void setNewNlsButton(JButton newNlsButton) {
        this.newNlsButton = newNlsButton;
    }

    public void setMediator(FilterProductsMediator mediator) {
        this.mediator = mediator;
    }

    public JTextComponent getProductNameField() { return productNameField; }
    public JTextComponent getAppPwdField() { return appPwdField; }
    public JTextComponent getAppPubkeyField() {return appPubkeyField; }
    public JTextComponent getCreationDateField() {return creationDateField; }
    public JTextComponent getModificationDateField() {return modificationDateField; }
    public JButton getNewNlsButton() {return newNlsButton; }
    public FilterProductsMediator getMediator() {return mediator; }

    public JTable getOptionsTable() { return this.optionsTable; }
    
    /**
     * Listens on the model the table has at this moment; row additions, removals and edits then
     * mark the form as modified.
     */
    public void setOptionsTable(JTable optionsTable) {
      this.optionsTable = optionsTable;
      optionsTable.getModel().addTableModelListener(this);
    }

    /**
     * Any document change sets the flag; only saves, populateFields and full resets clear it.
     */
    public void changedUpdate(DocumentEvent evt) {
        modified = true;
    }
    public void insertUpdate(DocumentEvent evt) {
        modified = true;
    }
    public void removeUpdate(DocumentEvent evt) {
        modified = true;
    }
    public void tableChanged(TableModelEvent evt) {
        modified = true;
    }

    /**
     * Unsaved-edit flag read by close() before it discards the form.
     */
    private boolean modified;

    /**
     * Shared by all the handlers; each must be set through its setter before the matching buttons
     * are used.
     */
    private JTextComponent productNameField;
    private JTextComponent appPwdField;
    private JTextComponent appPubkeyField;
    private JTextComponent creationDateField;
    private JTextComponent modificationDateField;
    private JTable optionsTable;
    private JButton newNlsButton;
    private FilterProductsMediator mediator;
}
