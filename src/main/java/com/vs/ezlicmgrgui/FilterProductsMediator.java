/*
 * Keeps the product dialog's single filter field, product table and actions in step. Setting the
 * product field or the table also registers this object as a listener: any text edit enables Find,
 * and each selection change recomputes Delete, Export, Manage Keys and Show Details from the
 * selection size and the export flag. setExportMode only changes the flag and the title.
 * clearFields empties the filter, table and record count and disables the row actions.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezlicmgrgui.models.ProductsTableModel;

import javax.swing.AbstractAction;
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
 * FilterProductsMediator is a controller mediator for the Manage Products dialog.
 */
public class FilterProductsMediator implements DocumentListener,
                                               ListSelectionListener {
  private AbstractAction deleteAction;
  private AbstractAction exportAction;
  private AbstractAction findAction;
  private AbstractAction manageKeysAction;
  private JTextField productField;
  private JTable productsTable;
  private AbstractAction showDetailsAction;
  private JDialog manageProductsDialog;
  private JTextField recordCountField;

  /**
   * In export mode a selection enables only Export; clearFields resets the title but leaves this
   * flag unchanged.
   */
  private boolean exportMode;


  public void setDeleteAction(AbstractAction deleteAction) {
    this.deleteAction = deleteAction;
  }

  public AbstractAction getDeleteAction() {
    return this.deleteAction;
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

  public void setManageKeysAction(AbstractAction manageKeysAction) {
    this.manageKeysAction = manageKeysAction;
  }

  public AbstractAction getManageKeysAction() {
    return this.manageKeysAction;
  }

  public void setProductField(JTextField productField) {
    this.productField = productField;
    // add document listener
    productField.getDocument().addDocumentListener(this);
  }

  public JTextField getProductField() {
    return this.productField;
  }

  /**
   * The listener goes on the table's current selection model, so valueChanged runs for each
   * selection change there.
   */
  public void setProductsTable(JTable productsTable) {
    this.productsTable = productsTable;
    // monitor changes to table selection
    productsTable.getSelectionModel().addListSelectionListener(this);
  }

  public JTable getProductsTable() {
    return this.productsTable;
  }

  public void setShowDetailsAction(AbstractAction showDetailsAction) {
    this.showDetailsAction = showDetailsAction;
  }

  public AbstractAction getShowDetailsAction() {
    return this.showDetailsAction;
  }

  public void setManageProductsDialog(JDialog manageProductsDialog) {
    this.manageProductsDialog = manageProductsDialog;
  }

  public JDialog getManageProductsDialog() {
    return this.manageProductsDialog;
  }
  
  public void setRecordCountField(JTextField recordCountField) {
    this.recordCountField = recordCountField;
  }

  public JTextField getRecordCountField() {
    return this.recordCountField;
  }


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
   * Here a failure, such as findAction still being null, is reported through displaySystemError
   * with no parent component instead of being dropped.
   */
  private void onFilterChanged(Document doc) {
    try {
      findAction.setEnabled(true);
    }
    catch (Exception ex) {
      EZLicenseManager.displaySystemError(null, ex, null);
    }
  }


  public void valueChanged(ListSelectionEvent lsEvent) {
    try {
      ListSelectionModel listSelectionModel = (ListSelectionModel) lsEvent.getSource();
      boolean isNotEmpty = !listSelectionModel.isSelectionEmpty();
      // Manage Keys and Show Details need exactly one product; e.g. selecting rows 1 and 4 gives
      // min 1 and max 4, so both stay disabled.
      boolean isExactlyOne = (isNotEmpty) && (listSelectionModel.getMaxSelectionIndex() == listSelectionModel.getMinSelectionIndex());
      if (deleteAction != null) {
        deleteAction.setEnabled(isNotEmpty && !exportMode);
      }
      if (exportAction != null) {
        // Export ignores exportMode, so it stays usable in export mode.
        exportAction.setEnabled(isNotEmpty);
      }
      if (manageKeysAction != null) {
        manageKeysAction.setEnabled(isExactlyOne && !exportMode);
      }
      if (showDetailsAction != null) {
        showDetailsAction.setEnabled(isExactlyOne && !exportMode);
      }
    }
    catch (Exception ex) {
      EZLicenseManager.displaySystemError(productsTable, ex, null);
    }
  }

   /**
    * Action states are not recomputed here; the new flag applies from the next selection change.
    */
   public void setExportMode(boolean exportMode) {
    this.exportMode = exportMode;
    manageProductsDialog.setTitle((exportMode ? "Export" : "Manage") + " Products");
  }

  /**
   * If the product field held text, setText(null) fires removeUpdate and enables Find. The table
   * model must be a ProductsTableModel or the cast throws ClassCastException.
   */
  public void clearFields() {
    productField.setText(null);

    // clear table
    ((ProductsTableModel) productsTable.getModel()).setRowCount(0);
    disableActionButtons();
    manageProductsDialog.setTitle("Manage Products");

    // clear and disable recordCountField
    recordCountField.setText(null);
    recordCountField.setEnabled(false);
  }

  /**
   * Has no null checks, so all four actions must be set before clearFields or a direct call.
   */
  public void disableActionButtons() {
    deleteAction.setEnabled(false);
    exportAction.setEnabled(false);
    manageKeysAction.setEnabled(false);
    showDetailsAction.setEnabled(false);
  }
}
