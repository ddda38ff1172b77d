/*
 * Keeps the license-key dialog's filter fields, key table and actions in step. The setters wire
 * the parts together: setting the table or any of the six filter text fields also registers this
 * object as a listener, so later edits and selection changes arrive here. Any text edit enables
 * Find, while each table selection change recomputes which row actions are enabled, using the
 * export and recursive flags. setExportMode, setRecursiveMode, clearFields and
 * disableActionButtons use their components without null checks, so the dialog must set those
 * components first.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * FilterKeysMediator is a controller mediator for the Manage License Keys
 * dialog, keeping its filter fields, key table selection and actions in step.
 */
public class FilterKeysMediator implements DocumentListener,
                                           ListSelectionListener {
  private JTable activeKeysTable;
  private JTextField customerField;
  private JTextField productField;
  private JTextField fromDateField;
  private JTextField toDateField;
  private JTextField expireDaysField;
  private JTextField quotaThresholdField;
  private JCheckBox getUnpublishedKeysToggle;
  private JCheckBox getPublishedKeysToggle;
  private AbstractAction deleteAction;
  private AbstractAction publishAction;
  private AbstractAction exportAction;
  private AbstractAction findAction;
  private AbstractAction showDetailsAction;
  private AbstractAction getCustomersAction;
  private JButton findButton;
  private JDialog manageKeysDialog;
  private JTextField recordCountField;

  /**
   * True while the dialog is exporting; then a selection enables only Export, and the
   * published/unpublished toggles are locked.
   */
  private boolean exportMode;
  /**
   * When true, a selection never enables the get-customers action.
   */
  private boolean recursiveMode;


  /**
   * The listener is added to the selection model the table holds now; a selection model installed
   * on the table later is not watched.
   */
  public void setActiveKeysTable(JTable activeKeysTable) {
    this.activeKeysTable = activeKeysTable;
    // monitor changes to table selection
    activeKeysTable.getSelectionModel().addListSelectionListener(this);
  }

  public JTable getActiveKeysTable() {
    return this.activeKeysTable;
  }

  /**
   * The text-field setters register this listener, so typing or deleting in the field enables Find
   * through onFilterChanged.
   */
  public void setCustomerField(JTextField customerField) {
    this.customerField = customerField;
    // add a document listener
    customerField.getDocument().addDocumentListener(this);
  }

  public JTextField getCustomerField() {
    return this.customerField;
  }

  public void setDeleteAction(AbstractAction deleteAction) {
    this.deleteAction = deleteAction;
  }

  public AbstractAction getDeleteAction() {
    return this.deleteAction;
  }

  public void setPublishAction(AbstractAction publishAction) {
    this.publishAction = publishAction;
  }

  public AbstractAction getPublishAction() {
    return this.publishAction;
  }

  public void setExportAction(AbstractAction exportAction) {
    this.exportAction = exportAction;
  }

  public AbstractAction getExportAction() {
    return this.exportAction;
  }

  public void setFindAction(AbstractAction findAction) {
    this.findAction = findAction;
  }

  public AbstractAction getFindAction() {
    return this.findAction;
  }

  public void setFromDateField(JTextField fromDateField) {
    this.fromDateField = fromDateField;
    // add document listener
    fromDateField.getDocument().addDocumentListener(this);
  }

  public JTextField getFromDateField() {
    return this.fromDateField;
  }

  public void setProductField(JTextField productField) {
    this.productField = productField;
    // add document listener
    productField.getDocument().addDocumentListener(this);
  }

  public JTextField getProductField() {
    return this.productField;
  }

  public void setExpireDaysField(JTextField expireDaysField) {
    this.expireDaysField = expireDaysField;
    // add document listener
    expireDaysField.getDocument().addDocumentListener(this);
  }

  public JTextField getExpireDaysField() {
    return this.expireDaysField;
  }

  public void setQuotaThresholdField(JTextField quotaThresholdField) {
    this.quotaThresholdField = quotaThresholdField;
    // add document listener
    quotaThresholdField.getDocument().addDocumentListener(this);
  }

  public JTextField getQuotaThresholdField() {
    return this.quotaThresholdField;
  }

  /**
   * The toggles get no listener; setExportMode and clearFields set their state, so they must be
   * supplied before either call.
   */
  public void setGetUnpublishedKeysToggle(JCheckBox getUnpublishedKeysToggle) {
    this.getUnpublishedKeysToggle = getUnpublishedKeysToggle;
  }

  public JCheckBox getGetUnpublishedKeysToggle() {
    return this.getUnpublishedKeysToggle;
  }

  public void setGetPublishedKeysToggle(JCheckBox getPublishedKeysToggle) {
    this.getPublishedKeysToggle = getPublishedKeysToggle;
  }

  public JCheckBox getGetPublishedKeysToggle() {
    return this.getPublishedKeysToggle;
  }

  public void setFindButton(JButton findButton) {
    this.findButton = findButton;
  }

  public JButton getFindButton() {
    return this.findButton;
  }

  public void setGetCustomersAction(AbstractAction getCustomersAction) {
    this.getCustomersAction = getCustomersAction;
  }

  public AbstractAction getGetCustomersAction() {
    return this.getCustomersAction;
  }

  public void setShowDetailsAction(AbstractAction showDetailsAction) {
    this.showDetailsAction = showDetailsAction;
  }

  public AbstractAction getShowDetailsAction() {
    return this.showDetailsAction;
  }

  public void setToDateField(JTextField toDateField) {
    this.toDateField = toDateField;
    // add document listener
    toDateField.getDocument().addDocumentListener(this);
  }

  public JTextField getToDateField() {
    return this.toDateField;
  }

  public void setManageKeysDialog(JDialog manageKeysDialog) {
    this.manageKeysDialog = manageKeysDialog;
  }

  public JDialog getManageKeysDialog() {
    return this.manageKeysDialog;
  }
  
  public void setRecordCountField(JTextField recordCountField) {
    this.recordCountField = recordCountField;
  }

  public JTextField getRecordCountField() {
    return this.recordCountField;
  }


  /**
   * For plain text fields, typing and deleting come through insertUpdate and removeUpdate; this
   * event only reports attribute changes.
   */
  public void changedUpdate(DocumentEvent dEvent) {
    // ignore
  }

  public void insertUpdate(DocumentEvent dEvent) {
    onFilterChanged(dEvent.getDocument());
  }

  public void removeUpdate(DocumentEvent dEvent) {
    onFilterChanged(dEvent.getDocument());
  }

  /**
   * The document argument is unused, so an edit in any watched field has the same effect, and
   * nothing here disables Find again. If findAction is still null, the NullPointerException is
   * caught and dropped, so edits made before setFindAction have no effect.
   */
  private void onFilterChanged(Document doc) {
    try {
      findAction.setEnabled(true);
    }
    catch (Exception ex) {
      // ignore
    }
  }


  public void valueChanged(ListSelectionEvent lsEvent) {
    try {
      ListSelectionModel listSelectionModel = (ListSelectionModel) lsEvent.getSource();
      boolean isNotEmpty = !listSelectionModel.isSelectionEmpty();
      // Equal min and max indices mean a single selected row; e.g. selecting rows 3 to 3 gives
      // true, rows 2 and 5 give min 2 and max 5, so false.
      boolean isExactlyOne = (isNotEmpty) && (listSelectionModel.getMaxSelectionIndex() == listSelectionModel.getMinSelectionIndex());
      // The null checks let selection events arrive before every action has been set.
      if (deleteAction != null) {
        deleteAction.setEnabled(isNotEmpty && !exportMode);
      }
      if (publishAction != null) {
        publishAction.setEnabled(isNotEmpty && !exportMode);
      }
      if (exportAction != null) {
        // Export depends only on the selection, so it stays usable in export mode.
        exportAction.setEnabled(isNotEmpty);
      }
      if (getCustomersAction != null) {
        getCustomersAction.setEnabled(isNotEmpty && !exportMode && !recursiveMode);
      }
      if (showDetailsAction != null) {
        showDetailsAction.setEnabled(isExactlyOne && !exportMode);
      }
    }
    catch (Exception ex) {
      // The table is passed as the component the error display is shown against.
      EZLicenseManager.displaySystemError(activeKeysTable, ex, null);
    }
  }

   /**
    * With exportMode true, the unpublished toggle is cleared and locked and the published toggle
    * is selected and locked, so only published keys are picked; the title becomes "Export License
    * Keys". Action states are not recomputed here; they change on the next selection event.
    */
   public void setExportMode(boolean exportMode) {
    this.exportMode = exportMode;

    // set up the published/unpublished key toggles for the mode
    getUnpublishedKeysToggle.setSelected(!exportMode);
    getUnpublishedKeysToggle.setEnabled(!exportMode);
    getPublishedKeysToggle.setSelected(true);   // always
    getPublishedKeysToggle.setEnabled(!exportMode);

    manageKeysDialog.setTitle((exportMode ? "Export" : "Manage") + " License Keys");

  }

  /**
   * Only switching the mode on acts at once; switching it off leaves get-customers disabled until
   * the next selection change recomputes it.
   */
  public void setRecursiveMode(boolean recursiveMode) {
    this.recursiveMode = recursiveMode;

    // disable getCustomersAction
    if (recursiveMode) {
      getCustomersAction.setEnabled(false);
    }
  }

  /**
   * Calling setText(null) on a field that holds text fires removeUpdate, so clearing non-empty
   * filters leaves Find enabled. The table model must be an ActiveKeysTableModel or the cast
   * throws ClassCastException.
   */
  public void clearFields() {
    getCustomerField().setText(null);
    getProductField().setText(null);
    getFromDateField().setText(null);
    getToDateField().setText(null);
    getExpireDaysField().setText(null);
    getQuotaThresholdField().setText(null);

    // re-enable get published/unpublished checkboxes
    getGetUnpublishedKeysToggle().setSelected(true);
    getGetPublishedKeysToggle().setSelected(true);
    getGetUnpublishedKeysToggle().setEnabled(true);
    getGetPublishedKeysToggle().setEnabled(true);

    // clear table
    ((ActiveKeysTableModel) getActiveKeysTable().getModel()).setRowCount(0);
    // Disables all five selection-driven actions directly, so none stays enabled once the table is
    // emptied.
    disableActionButtons();
    manageKeysDialog.setTitle("Manage License Keys");

    // clear and disable recordCountField
    recordCountField.setText(null);
    // The record count field is also disabled, not just emptied.
    recordCountField.setEnabled(false);

    // The flags are reset last and no selection recompute follows, so action states stay as
    // disableActionButtons left them.
    exportMode = false;
    recursiveMode = false;
  }

  /**
   * Unlike valueChanged this has no null checks, so all five actions must be set first.
   */
  public void disableActionButtons() {
    deleteAction.setEnabled(false);
    publishAction.setEnabled(false);
    exportAction.setEnabled(false);
    getCustomersAction.setEnabled(false);
    showDetailsAction.setEnabled(false);
  }
}
