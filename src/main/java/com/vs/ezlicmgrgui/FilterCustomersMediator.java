package com.vs.ezlicmgrgui;

import com.vs.ezlicmgrgui.models.CustomersTableModel;

import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * Keeps the Manage/Export Customers dialog's action buttons in step with the filter fields and the
 * table selection.
 */
public class FilterCustomersMediator implements DocumentListener, ListSelectionListener, ListDataListener {

    private JTable              customersTable;
    private JTextField          customerField;
    private JTextField          notesField;
    private JTextField          fromDateField;
    private JTextField          toDateField;

    private AbstractAction       findAction;
    private AbstractAction       manageKeysAction;
    private AbstractAction       showDetailsAction;
    private AbstractAction       deleteAction;
    private AbstractAction       exportAction;

    private JDialog             manageCustomersDialog;
    private JTextField          recordCountField;

    /**
     * In export mode only Export follows the selection; Delete, Manage Keys and Show Details stay
     * off.
     */
    private boolean             exportMode;
    /**
     * When set, Manage Keys stays disabled whatever is selected.
     */
    private boolean             recursiveMode;

    
    //------------
    
    public void setCustomerField (JTextField customerField) {
        this.customerField = customerField;
        // Editing any filter field enables Find; the listener is added at every call, so setting
        // the field twice adds a second listener.
        this.customerField.getDocument().addDocumentListener(this);
    }

    public JTextField getCustomerField () {
        return this.customerField;
    }

    public void setCustomersTable (JTable customersTable) {
        this.customersTable = customersTable;
        // The listener goes on the selection model, not the table, so valueChanged receives the
        // model as its event source.
        this.customersTable.getSelectionModel().addListSelectionListener(this);
    }

    public JTable getCustomersTable () {
        return this.customersTable;
    }

    public void setDeleteAction (AbstractAction deleteAction) {
        this.deleteAction = deleteAction;
    }

    public AbstractAction getDeleteAction () {
        return this.deleteAction;
    }

    public void setExportAction (AbstractAction exportAction) {
        this.exportAction = exportAction;
    }

    public AbstractAction getExportAction () {
        return this.exportAction;
    }

    public void setFindAction (AbstractAction findAction) {
        this.findAction = findAction;
    }

    public AbstractAction getFindAction () {
        return this.findAction;
    }

    public void setFromDateField (JTextField fromDateField) {
        this.fromDateField = fromDateField;
        // Like the customer field, each call adds one more listener to this document.
        this.fromDateField.getDocument().addDocumentListener(this);
    }

    public JTextField getFromDateField () {
        return this.fromDateField;
    }

    public void setManageKeysAction (AbstractAction manageKeysAction) {
        this.manageKeysAction = manageKeysAction;
    }

    public AbstractAction getManageKeysAction () {
        return this.manageKeysAction;
    }

    public void setShowDetailsAction (AbstractAction showDetailsAction) {
        this.showDetailsAction = showDetailsAction;
    }

    public AbstractAction getShowDetailsAction () {
        return this.showDetailsAction;
    }

    public void setToDateField (JTextField toDateField) {
        this.toDateField = toDateField;
        this.toDateField.getDocument().addDocumentListener(this);
    }

    public JTextField getToDateField () {
        return this.toDateField;
    }

    public void setNotesField (JTextField notesField) {
        this.notesField = notesField;
        this.notesField.getDocument().addDocumentListener(this);
    }

    public JTextField getNotesField () {
        return this.notesField;
    }

    public void setManageCustomersDialog (JDialog manageCustomersDialog) {
        this.manageCustomersDialog = manageCustomersDialog;
    }

    public JDialog getManageCustomersDialog () {
        return this.manageCustomersDialog;
    }

    public void setRecordCountField (JTextField recordCountField) {
        this.recordCountField = recordCountField;
    }

    public JTextField getRecordCountField () {
        return this.recordCountField;
    }


    //-----------

    public void changedUpdate(DocumentEvent e) {
        // no-op
    }                  
                                                  
    public void insertUpdate(DocumentEvent event) {
        // Inserts and removes both enable Find, but changedUpdate does not, so attribute-only
        // changes leave it as it is.
        enableFindAction (event.getDocument());
    }                 
                                       
    public void removeUpdate(DocumentEvent event) {
        enableFindAction (event.getDocument());
    }                  
                                                  
    /**
     * Any edit enables Find, including clearing the field; the document itself is not inspected.
     */
    private void enableFindAction (Document document) {
        try {
            // findAction must be set before any filter field is edited. If it is not, the error is
            // reported with no parent component.
            this.findAction.setEnabled(true);
        } catch (Exception exc) {
            EZLicenseManager.displaySystemError (null, exc, null);
        }
    }
                



    //----------------------------

    public void valueChanged(ListSelectionEvent event) {
        // The source is the selection model registered in setCustomersTable.
        ListSelectionModel rowSM = (ListSelectionModel)event.getSource();
        setButtonState (event, rowSM);
    }


    //----------------------------

    public void intervalAdded(ListDataEvent e) {
        // Casts the event source to ListSelectionModel; a ListModel source would throw
        // ClassCastException here.
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        setButtonState (e, lsm);
    }

    public void intervalRemoved(ListDataEvent e) {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        setButtonState (e, lsm);
    }
    
    public void contentsChanged(ListDataEvent e) {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        setButtonState (e, lsm);
    }


    //----------------------------

    public void setButtonState (EventObject event, ListSelectionModel selModel) {

        try { 

            // Enabled if a row is selected
            boolean rowSelected = !(selModel.isSelectionEmpty());

            // Single- exclusive- selection
            boolean selRowIsUnique = (    rowSelected 
                                       && (selModel.getMaxSelectionIndex() == selModel.getMinSelectionIndex()));

            // Each action is null-checked, so a dialog may wire only some of them. Uniqueness
            // compares only the outer bounds: rows 4 to 4 count as one row, while rows 2 and 6 do
            // not.
            if (this.deleteAction != null)
                this.deleteAction.setEnabled (rowSelected && !this.exportMode);
            if (this.exportAction != null)
                this.exportAction.setEnabled (rowSelected);
            // Manage Keys also needs recursive mode off, so a later selection change never undoes
            // setRecursiveMode(true).
            if (this.manageKeysAction != null)
                this.manageKeysAction.setEnabled (selRowIsUnique && !this.exportMode && !this.recursiveMode);
            if (this.showDetailsAction != null)
                this.showDetailsAction.setEnabled (selRowIsUnique && !this.exportMode);

        } catch (Exception exc) {
            EZLicenseManager.displaySystemError ((JComponent) event.getSource(), exc, null);
        }
    }

    public void setExportMode (boolean exportMode) {
        // Only the flag and the title change here. The action states follow the new mode at the
        // next selection change.
        this.exportMode = exportMode;

        // Requires setManageCustomersDialog to have been called before this.
        this.manageCustomersDialog.setTitle((exportMode ? "Export" : "Manage") + " Customers");
    }

    public void setRecursiveMode (boolean recursiveMode) {
        // Turning recursive mode off does not re-enable Manage Keys; the next selection event
        // does.
        this.recursiveMode = recursiveMode;

        if (this.recursiveMode) {
            // Assumes setManageKeysAction has been called; there is no null check here, unlike in
            // setButtonState.
            this.manageKeysAction.setEnabled(false);
        }
    }

    /**
     * Resets the dialog for reuse: empties the filters and table, disables the buttons and leaves
     * recursive mode. Export mode itself is not reset, only the title.
     */
    public void clearFields () {
        // Setting null empties each field. If a field held text, this fires removeUpdate, which
        // enables Find even though the filters are now blank.
        this.customerField.setText(null);
        this.notesField.setText(null);
        this.fromDateField.setText(null);
        this.toDateField.setText(null);

        // The table model must be a CustomersTableModel, or this cast throws.
        CustomersTableModel custTabModel = (CustomersTableModel) this.customersTable.getModel();
        custTabModel.clear();

        // Find is not among the disabled actions, so it keeps the state the field clearing above
        // gave it.
        disableActionButtons ();

        this.manageCustomersDialog.setTitle("Manage Customers");

        this.recordCountField.setText(null);
        this.recordCountField.setEnabled(false);

        // The flag is cleared after the buttons are already off, so Manage Keys returns only on a
        // later selection.
        this.recursiveMode = false;
    }

    /**
     * All four actions must be set, since none are null-checked here.
     */
    public void disableActionButtons () {
        this.deleteAction.setEnabled(false);
        this.exportAction.setEnabled(false);
        this.manageKeysAction.setEnabled(false);
        this.showDetailsAction.setEnabled(false);
    }

}
