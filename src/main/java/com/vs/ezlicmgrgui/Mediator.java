package com.vs.ezlicmgrgui;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Keeps references to the license manager's GUI controls and keeps their enabled state in step
 */
public class Mediator implements DocumentListener,ListSelectionListener {
  // GUI controls
  private JTextComponent customerField;
  private JTextComponent productField;
  private JComboBox licenseModelChooser;
  private JComboBox userLicenseTypeChooser;
  private JComboBox serverLicenseTypeChooser;
  private JTextComponent userLicenseDataField;
  private JLabel networkUserLimitLabel;
  private JLabel networkServiceLabel;
  private JLabel hostNameLabel;
  private JLabel userLicenseDataLabel;
  private JLabel serverLicenseDataLabel;
  private JTextComponent serverLicenseDataField;
  private JTextComponent networkUserLimitDataField;
  private JTextComponent networkServiceDataField;
  private JTextComponent hostNameField;
  private JToggleButton enforceToggle;
  private JLabel enforceLabel;
  private JTabbedPane licenseParsTabbedPane;
  private JToggleButton timedLicenseModeToggle;
  private JTextComponent durationField;
  private JToggleButton meteredLicenseModeToggle;
  private JTextComponent usageQuotaField;
  private JTable optionsTable;
  private JTextComponent customKeyDataField;
  private JTextComponent customCookieField;
  private JTextComponent keyCountField;
  private JToggleButton autoGenerateKeysToggle;
  private JToggleButton autoPublishKeysToggle;
  private JButton generateButton;
  private JTable activeKeysTable;
  private JTable expiredKeysTable;
  private JMenuItem registerMenuItem;
  private JFrame mainFrame;
  private JTextField recordCountField;
  
  // The actions are registered so that the Mediator can enable/disable the buttons
  private AbstractAction clearKeys;
  private AbstractAction deleteKeys;
  private AbstractAction publishKeys;
  private AbstractAction exportKeys;
  private AbstractAction keyDetails;

  /**
   * Set the customer field
   */
  public void setCustomerField(JTextComponent customerField) {
    // Each call adds this Mediator as a listener again. Passing the same component twice makes
    // every edit run updateGenerateState twice. A replaced component's old document keeps
    // notifying, though the check only reads the current fields.
    this.customerField=customerField;
    // Edits to the customer field re-evaluate the generate button; the product field does the
    // same, and both are needed for updateGenerateState.
    customerField.getDocument().addDocumentListener(this);
  }
  
  /**
   * Get the customer field
   */
  public JTextComponent getCustomerField() {
    return customerField;
  }
  
  /**
   * Set the customer
   */
  public void setCustomer(String customer) {
    if (customerField!=null) {
      // setText replaces the document content and fires remove/insert events. Those reach
      // insertUpdate/removeUpdate, so programmatic changes also re-evaluate the generate button.
      customerField.setText(customer);
    }
  }
  
  /**
   * Get the customer
   */
  public String getCustomer() {
    if (customerField!=null) {
      // Returns the trimmed text, so "  " reads back as "". The generate check uses the untrimmed
      // length, so whitespace-only input enables generate but reads back empty here.
      return customerField.getText().trim();
    }
    return null;
  }
  
  /**
   * Set the product name field
   */
  public void setProductField(JTextComponent productField) {
    this.productField=productField;
    // Mirrors the customer field. A null argument throws here, after the field has already been
    // set to null.
    productField.getDocument().addDocumentListener(this);
  }
  
  /**
   * Get the product name field
   */
  public JTextComponent getProductField() {
    return productField;
  }
  
  /**
   * Set the product name
   */
  public void setProduct(String product) {
    if (productField!=null) {
      // As with the customer, setting the product text re-runs the generate check through the
      // document listener.
      productField.setText(product);
    }
  }
  
  /**
   * Get the product name
   */
  public String getProduct() {
    if (productField!=null) {
      return productField.getText().trim();
    }
    return null;
  }
  
  /**
   * Set the license model chooser
   */
  public void setLicenseModelChooser(JComboBox licenseModelChooser) {
    this.licenseModelChooser=licenseModelChooser;
    try {
      // The chooser is enabled before the edition check, so it stays enabled even if the item
      // removal below fails and the error dialog is shown.
      licenseModelChooser.setEnabled(true);
      // edition 2 is the professional edition
      if (VendorLicense.getConfig().getEdition()!=2) {
        // Only edition 2 keeps the second license model; for any other edition the entry at index
        // 1 is dropped from the chooser. Removing by index assumes the chooser already holds its
        // items in their fixed order, and this must run only once per chooser, or a second entry
        // would be lost.
        licenseModelChooser.removeItemAt(1);
      }
    }
    catch (Exception x) {
      // The chooser is the parent for the error dialog; the field is already assigned, so the
      // getter still returns this chooser after a failure.
      EZLicenseManager.displaySystemError(licenseModelChooser, x, null);
    }
  }
  
  /**
   * Get the license model chooser
   */
  public JComboBox getLicenseModelChooser() {
    return licenseModelChooser;
  }
  
  /**
   * Set the user license type chooser
   */
  public void setUserLicenseTypeChooser(JComboBox userLicenseTypeChooser) {
    try {
      // The third user license type (index 2) stays only for edition 2 with a float-user-to-LU
      // ratio above 1; a ratio of 0 or 1 removes it too. The field is assigned after the check, so
      // it is set even when the config lookup fails.
      if (VendorLicense.getConfig().getEdition()!=2 || VendorLicense.getConfig().getVendorLuPolicy().getFloatUserToLu()<=1) {
        userLicenseTypeChooser.removeItemAt(2);
      }
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(userLicenseTypeChooser, x, null);
    }
    // While the removal runs, getUserLicenseTypeChooser still returns the previous chooser or
    // null.
    this.userLicenseTypeChooser=userLicenseTypeChooser;
  }
  
  /**
   * Get the user license type chooser
   */
  public JComboBox getUserLicenseTypeChooser() {
    return userLicenseTypeChooser;
  }
  
  /**
   * Set the server license type chooser
   */
  public void setServerLicenseTypeChooser(JComboBox serverLicenseTypeChooser) {
    this.serverLicenseTypeChooser=serverLicenseTypeChooser;
  }
  
  /**
   * Get the server license type chooser
   */
  public JComboBox getServerLicenseTypeChooser() {
    return serverLicenseTypeChooser;
  }
  
  /**
   * Set the user license data field
   */
  public void setUserLicenseDataField(JTextComponent userLicenseDataField) {
    this.userLicenseDataField=userLicenseDataField;
  }
  
  /**
   * Get the user license data field
   */
  public JTextComponent getUserLicenseDataField() {
    return userLicenseDataField;
  }
  
  /**
   * Set the user license data
   */
  public void setUserLicenseData(String data) {
    if (userLicenseDataField!=null) {
      // No listener is attached to this field, so changing its text never affects the generate
      // button.
      userLicenseDataField.setText(data);
    }
  }
  
  /**
   * Get the user license data
   */
  public String getUserLicenseData() {
    if (userLicenseDataField!=null) {
      return userLicenseDataField.getText().trim();
    }
    return null;
  }
  
  /**
   * Set the server license data field
   */
  public void setServerLicenseDataField(JTextComponent serverLicenseDataField) {
    this.serverLicenseDataField=serverLicenseDataField;
  }
  
  /**
   * Get the server license data field
   */
  public JTextComponent getServerLicenseDataField() {
    return serverLicenseDataField;
  }
  
  /**
   * Set the server license data
   */
  public void setServerLicenseData(String data) {
    if (serverLicenseDataField!=null) {
      serverLicenseDataField.setText(data);
    }
  }
  
  /**
   * Get the server license data
   */
  public String getServerLicenseData() {
    if (serverLicenseDataField!=null) {
      return serverLicenseDataField.getText().trim();
    }
    return null;
  }
  
  /**
   * Set the network user limit label
   */
  public void setNetworkUserLimitLabel(JLabel networkUserLimitLabel) {
    this.networkUserLimitLabel=networkUserLimitLabel;
  }
  
  /**
   * Get the network user limit label
   */
  public JLabel getNetworkUserLimitLabel() {
    return networkUserLimitLabel;
  }
  
  /**
   * Set the network service label
   */
  public void setNetworkServiceLabel(JLabel networkServiceLabel) {
    this.networkServiceLabel=networkServiceLabel;
  }
  
  /**
   * Get the network service label
   */
  public JLabel getNetworkServiceLabel() {
    return networkServiceLabel;
  }
  
  /**
   * Set the network user limit data field
   */
  public void setNetworkUserLimitDataField(JTextComponent networkUserLimitDataField) {
    this.networkUserLimitDataField=networkUserLimitDataField;
  }
  
  /**
   * Get the network user limit data field
   */
  public JTextComponent getNetworkUserLimitDataField() {
    return networkUserLimitDataField;
  }
  
  /**
   * Set the network service data field
   */
  public void setNetworkServiceDataField(JTextComponent networkServiceDataField) {
    this.networkServiceDataField=networkServiceDataField;
  }
  
  /**
   * Get the network service data field
   */
  public JTextComponent getNetworkServiceDataField() {
    return networkServiceDataField;
  }
  
  /**
   * Set the network user limit data
   */
  public void setNetworkUserLimitData(String data) {
    if (networkUserLimitDataField!=null) {
      networkUserLimitDataField.setText(data);
    }
  }
  
  /**
   * Get the network user limit data
   */
  public String getNetworkUserLimitData() {
    // Same null rule as the other getters: null while the field is unset, otherwise the trimmed
    // text.
    return networkUserLimitDataField==null?null:networkUserLimitDataField.getText().trim();
  }
  
  /**
   * Set the network service data
   */
  public void setNetworkServiceData(String data) {
    if (networkServiceDataField!=null) {
      networkServiceDataField.setText(data);
    }
  }
  
  /**
   * Get the network service data
   */
  public String getNetworkServiceData() {
    return networkServiceDataField==null?null:networkServiceDataField.getText().trim();
  }
  
  /**
   * Set the host name field
   */
  public void setHostNameField(JTextComponent hostNameField) {
    this.hostNameField=hostNameField;
  }
  
  /**
   * Get the host name field
   */
  public JTextComponent getHostNameField() {
    return hostNameField;
  }
  
  /**
   * Set the host name
   */
  public void setHostName(String data) {
    if (hostNameField!=null) {
      hostNameField.setText(data);
    }
  }
  
  /**
   * Get the host name
   */
  public String getHostName() {
    return hostNameField==null?null:hostNameField.getText().trim();
  }
  
  /**
   * Set the user license data label
   */
  public void setUserLicenseDataLabel(JLabel userLicenseDataLabel) {
    this.userLicenseDataLabel=userLicenseDataLabel;
  }
  
  /**
   * Get the user license data label
   */
  public JLabel getUserLicenseDataLabel() {
    return userLicenseDataLabel;
  }
  
  /**
   * Set the server license data label
   */
  public void setServerLicenseDataLabel(JLabel serverLicenseDataLabel) {
    this.serverLicenseDataLabel=serverLicenseDataLabel;
  }
  
  /**
   * Get the server license data label
   */
  public JLabel getServerLicenseDataLabel() {
    return serverLicenseDataLabel;
  }
  
  /**
   * Set the host name label
   */
  public void setHostNameLabel(JLabel hostNameLabel) {
    this.hostNameLabel=hostNameLabel;
  }
  
  /**
   * Get the host name label
   */
  public JLabel getHostNameLabel() {
    return hostNameLabel;
  }
  
  /**
   * Set the enforce mode toggle
   */
  public void setEnforceToggle(JToggleButton enforceToggle) {
    try {
      if (VendorLicense.getConfig().getEdition()!=2) {
        // Outside edition 2 the enforce toggle is hidden, not disabled, so its layout slot stays
        // but the user cannot see or change it.
        enforceToggle.setVisible(false);
      }
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(enforceToggle, x, null);
    }
    // The field is assigned even when hiding failed, so later code sees a possibly visible toggle.
    this.enforceToggle=enforceToggle;
  }
  
  /**
   * Get the enforce mode toggle
   */
  public JToggleButton getEnforceToggle() {
    return enforceToggle;
  }
  
  /**
   * Set the enforce mode label
   */
  public void setEnforceLabel(JLabel enforceLabel) {
    try {
      if (VendorLicense.getConfig().getEdition()!=2) {
        // Hidden for the same reason as the enforce toggle, so label and toggle disappear together
        // outside edition 2.
        enforceLabel.setVisible(false);
      }
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(enforceLabel, x, null);
    }
    this.enforceLabel=enforceLabel;
  }
  
  /**
   * Get the enforce mode label
   */
  public JLabel getEnforceLabel() {
    return enforceLabel;
  }
  
  /**
   * Set the license parameters tabbed pane
   */
  public void setLicenseParsTabbedPane(JTabbedPane licenseParsTabbedPane) {
    try {
      if (VendorLicense.getConfig().getEdition()!=2) {
        // The third tab (index 2) exists only for edition 2. The pane must already hold at least
        // three tabs, or removeTabAt throws and the error dialog is shown instead.
        licenseParsTabbedPane.removeTabAt(2);
      }
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(licenseParsTabbedPane, x, null);
    }
    // Assigned after the tab removal. If removal failed, the stored pane still holds the
    // edition-2-only tab.
    this.licenseParsTabbedPane=licenseParsTabbedPane;
  }
  
  /**
   * Get the license parameters tabbed pane
   */
  public JTabbedPane getLicenseParsTabbedPane() {
    return licenseParsTabbedPane;
  }
  
  /**
   * Set the time limited mode toggle
   */
  public void setTimedLicenseModeToggle(JToggleButton timedLicenseModeToggle) {
    this.timedLicenseModeToggle=timedLicenseModeToggle;
    // Unlike the edition checks, this catches Throwable and shows no dialog, so a config failure
    // leaves the toggle in its default state without notice.
    try {
      // Eval configs and a positive trial expiration cap both lock the timed mode on. Any failure
      // here, including an Error, is swallowed, so the toggle then stays user-editable.
      if (VendorLicense.getConfig().getEval() || VendorLicense.getTrialExpCap()>0) {
        // Disabling first and then selecting still works. setSelected changes the button model
        // regardless of the enabled state.
        timedLicenseModeToggle.setEnabled(false); // trial/eval forces the timed mode
        timedLicenseModeToggle.setSelected(true);
      }
    }
    catch (Throwable x) {}
  }
  
  /**
   * Get the time limited mode toggle
   */
  public JToggleButton getTimedLicenseModeToggle() {
    return timedLicenseModeToggle;
  }
  
  /**
   * Set the duration in days field
   */
  public void setDurationField(JTextComponent durationField) {
    this.durationField=durationField;
    try {
      // Eval is checked before the trial cap. When both apply, the demo expiration days win over
      // the trial cap.
      if (VendorLicense.getConfig().getEval()) { // demo makes for a forced value
        durationField.setEnabled(false);
        // For eval the duration is fixed to the demo expiration days and locked. With only a trial
        // cap, the cap is filled in as the default but the field stays editable.
        durationField.setText(String.valueOf(VendorLicense.getConfig().getVendorLuPolicy().getDemoExpirationDays()));
      }
      else if (VendorLicense.getTrialExpCap()>0) {
        // Only the text is set here; the field stays enabled, so the user can type a different
        // duration.
        durationField.setText(String.valueOf(VendorLicense.getTrialExpCap()));
      }
    }
    catch (Throwable x) {}
  }
  
  /**
   * Get the duration in days field
   */
  public JTextComponent getDurationField() {
    return durationField;
  }
  
  /**
   * Set the usage metered mode toggle
   */
  public void setMeteredLicenseModeToggle(JToggleButton meteredLicenseModeToggle) {
    this.meteredLicenseModeToggle=meteredLicenseModeToggle;
    try {
      // Eval locks metered mode on as well, so eval licenses end up both timed and metered.
      if (VendorLicense.getConfig().getEval()) { // demo forces the metered mode
        // Unlike the timed toggle, a positive trial cap alone does not lock metered mode.
        meteredLicenseModeToggle.setEnabled(false);
        meteredLicenseModeToggle.setSelected(true);
      }
    }
    catch (Throwable x) {}
  }
  
  /**
   * Get the usage metered mode toggle
   */
  public JToggleButton getMeteredLicenseModeToggle() {
    return meteredLicenseModeToggle;
  }
  
  /**
   * Set the usage quota field
   */
  public void setUsageQuotaField(JTextComponent usageQuotaField) {
    this.usageQuotaField=usageQuotaField;
    try {
      if (VendorLicense.getConfig().getEval()) { // demo makes for a forced value
        // The field is disabled before its text is set. If the policy lookup throws, it stays
        // disabled with its old text.
        usageQuotaField.setEnabled(false);
        // Eval fixes the quota to the demo quota limit and locks the field; failures are swallowed
        // silently.
        usageQuotaField.setText(String.valueOf(VendorLicense.getConfig().getVendorLuPolicy().getDemoQuotaLimit()));
      }
    }
    catch (Throwable x) {}
  }
  
  /**
   * Get the usage quota field
   */
  public JTextComponent getUsageQuotaField() {
    return usageQuotaField;
  }
  
  /**
   * Set the options table
   */
  public void setOptionsTable(JTable optionsTable) {
    this.optionsTable=optionsTable;
  }
  
  /**
   * Get the options table
   */
  public JTable getOptionsTable() {
    return optionsTable;
  }
  
  /**
   * Set the custom key data field
   */
  public void setCustomKeyDataField(JTextComponent customKeyDataField) {
    this.customKeyDataField=customKeyDataField;
  }
  
  /**
   * Get the custom key data field
   */
  public JTextComponent getCustomKeyDataField() {
    return customKeyDataField;
  }
  
  /**
   * Set the custom cookie field
   */
  public void setCustomCookieField(JTextComponent customCookieField) {
    this.customCookieField=customCookieField;
  }
  
  /**
   * Get the custom cookie field
   */
  public JTextComponent getCustomCookieField() {
    return customCookieField;
  }
  
  /**
   * Set the key count field
   */
  public void setKeyCountField(JTextComponent keyCountField) {
    this.keyCountField=keyCountField;
  }
  
  /**
   * Get the key count field
   */
  public JTextComponent getKeyCountField() {
    return keyCountField;
  }
  
  /**
   * Set the auto-generate keys toggle
   */
  public void setAutoGenerateKeysToggle(JToggleButton autoGenerateKeysToggle) {
    this.autoGenerateKeysToggle=autoGenerateKeysToggle;
  }
  
  /**
   * Get the auto-generate keys toggle
   */
  public JToggleButton getAutoGenerateKeysToggle() {
    return autoGenerateKeysToggle;
  }
  
  /**
   * Set the auto-publish keys toggle
   */
  public void setAutoPublishKeysToggle(JToggleButton autoPublishKeysToggle) {
    this.autoPublishKeysToggle=autoPublishKeysToggle;
  }
  
  /**
   * Get the auto-publish keys toggle
   */
  public JToggleButton getAutoPublishKeysToggle() {
    return autoPublishKeysToggle;
  }
  
  /**
   * Set the generate button
   */
  public void setGenerateButton(JButton generateButton) {
    this.generateButton=generateButton;
  }
  
  /**
   * Get the generate button
   */
  public JButton getGenerateButton() {
    return generateButton;
  }
  
  /**
   * Set the active keys table
   */
  public void setActiveKeysTable(JTable activeKeysTable) {
    this.activeKeysTable=activeKeysTable;
    // Only the active keys table drives the key action enabling; selection changes in the expired
    // keys table are not watched.
    activeKeysTable.getSelectionModel().addListSelectionListener(this);
  }
  
  /**
   * Get the active keys table
   */
  public JTable getActiveKeysTable() {
    return activeKeysTable;
  }
  
  /**
   * Set the expired keys table
   */
  public void setExpiredKeysTable(JTable expiredKeysTable) {
    this.expiredKeysTable=expiredKeysTable;
  }
  
  /**
   * Get the expired keys table
   */
  public JTable getExpiredKeysTable() {
    return expiredKeysTable;
  }
  
  /**
   * Set the 'register' menu item
   */
  public void setRegisterMenuItem(JMenuItem registerMenuItem) {
    this.registerMenuItem=registerMenuItem;
    try {
      // Once a register date is present the product counts as registered and the menu item is
      // disabled.
      if (VendorLicense.getConfig().getRegisterDate()!=null) {
        // Disabled only when a register date exists. A failed lookup leaves the item enabled and
        // shows the error.
        registerMenuItem.setEnabled(false);
      }
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(registerMenuItem, x, null);
    }
  }
  
  /**
   * Get the 'register' menu item
   */
  public JMenuItem getRegisterMenuItem() {
    return registerMenuItem;
  }
  
  /**
   * Set the main frame
   */
  public void setMainFrame(JFrame mainFrame) {
    this.mainFrame=mainFrame;
    try {
      // The title names the professional edition only for edition 2; a config error leaves the
      // frame untitled and shows the error.
      mainFrame.setTitle(new StringBuffer("License Manager Console - ")
                         .append(VendorLicense.getConfig().getEdition()==2?"EasyLicenser Professional Edition":"EasyLicenser")
                         .toString());
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(mainFrame, x, null);
    }
  }
  
  /**
   * Get the main frame
   */
  public JFrame getMainFrame() {
    return mainFrame;
  }
  
  /**
   * Set the 'clear activation keys' action
   */
  public void setClearKeys(AbstractAction clearKeys) {
    this.clearKeys=clearKeys;
  }
  
  /**
   * Get the 'clear activation keys' action
   */
  public AbstractAction getClearKeys() {
    return clearKeys;
  }
  
  /**
   * Set the 'delete activation keys' action
   */
  public void setDeleteKeys(AbstractAction deleteKeys) {
    this.deleteKeys=deleteKeys;
  }
  
  /**
   * Get the 'delete activation keys' action
   */
  public AbstractAction getDeleteKeys() {
    return deleteKeys;
  }
  
  /**
   * Set the 'publish activation keys' action
   */
  public void setPublishKeys(AbstractAction publishKeys) {
    this.publishKeys=publishKeys;
  }
  
  /**
   * Get the 'publish activation keys' action
   */
  public AbstractAction getPublishKeys() {
    return publishKeys;
  }
  
  /**
   * Set the 'export activation keys' action
   */
  public void setExportKeys(AbstractAction exportKeys) {
    this.exportKeys=exportKeys;
  }
  
  /**
   * Get the 'export activation keys' action
   */
  public AbstractAction getExportKeys() {
    return exportKeys;
  }
  
  /**
   * Set the 'key details' action
   */
  public void setKeyDetails(AbstractAction keyDetails) {
    this.keyDetails=keyDetails;
  }
  
  /**
   * Get the 'key details' action
   */
  public AbstractAction getKeyDetails() {
    return keyDetails;
  }
  
  /**
   * Set the 'record count' field
   */
  public void setRecordCountField(JTextField recordCountField) {
    // The count starts at "0" before any records are loaded.
    recordCountField.setText("0");
    // setText runs before the assignment, so a null argument throws and leaves the previous field
    // in place.
    this.recordCountField=recordCountField;
  }
  
  /**
   * Get the 'record count' field
   */
  public JTextField getRecordCountField() {
    return recordCountField;
  }
  
  /**
   * Implement DocumentListener interface
   */
  public void changedUpdate(DocumentEvent documentEvent) {}
  
  /**
   * Implements the DocumentListener's interface method for insertUpdate
   */
  public void  insertUpdate(DocumentEvent documentEvent) {
    // Insert and remove both re-check the generate button; changedUpdate fires only for attribute
    // changes, which cannot change the text length.
    updateGenerateState(documentEvent.getDocument(),generateButton);
  }
  
  /**
   * Implements the DocumentListener's interface method for removeUpdate
   */
  public void  removeUpdate(DocumentEvent documentEvent) {
    // Removing the last character of either field drops its length to 0 and disables generate.
    updateGenerateState(documentEvent.getDocument(),generateButton);
  }
  
  ///////////////// helper methods
  private void updateGenerateState(Document document,JComponent comp) {
    try {
      // Generate is enabled only when both customer and product are non-empty; whitespace counts,
      // since document length is not trimmed. Until both fields and the button are set, this
      // throws and shows an error.
      comp.setEnabled(customerField.getDocument().getLength()>0 &&
                      productField.getDocument().getLength()>0);
    }
    catch (Exception x) {
      EZLicenseManager.displaySystemError(comp, x, null);
    }
  }
  
  /**
   * Implements the valueChanged method to monitor the ListSelectionEvents of the 'Active keys' table
   */
  public void valueChanged(ListSelectionEvent event) {
    try {
      // Events from a selection model carry that model as their source. If this listener were
      // added anywhere else, the cast would throw and be reported against the active keys table.
      ListSelectionModel selectionModel=(ListSelectionModel) event.getSource();
      // Any selection enables delete, publish, export and clear. Key details needs exactly one
      // row, meaning the min and max selected indexes are equal; a contiguous range like rows 2..4
      // has min 2 and max 4, so details stays disabled.
      boolean isSelected=selectionModel.isSelectionEmpty()?false:true;
      // The same min/max rule covers split selections. Rows 1 and 3 give min 1 and max 3, so
      // details stays disabled.
      boolean isSingleSelection=isSelected?
      selectionModel.getMaxSelectionIndex()==selectionModel.getMinSelectionIndex():
      false;
      // Each action may be unset, so every one is null-checked before enabling.
      if (deleteKeys!=null) {
        deleteKeys.setEnabled(isSelected);
      }
      if (publishKeys!=null) {
        publishKeys.setEnabled(isSelected);
      }
      if (exportKeys!=null) {
        exportKeys.setEnabled(isSelected);
      }
      // Clear follows the selection like the others, though its name suggests it need not depend
      // on one.
      if (clearKeys!=null) {
        clearKeys.setEnabled(isSelected);
      }
      if (keyDetails!=null) {
        // Only key details depends on a single-row selection; the other four actions follow
        // isSelected alone.
        keyDetails.setEnabled(isSingleSelection);
      }
    }
    catch (Exception x) {
      // Errors from any action update are shown with the active keys table as parent. An action
      // updated before the failure keeps its new state.
      EZLicenseManager.displaySystemError(activeKeysTable, x, null);
    }
  }
  
  /**
   * Disables the buttons for key actions (clear, publish, delete)
   */
  public void disableKeyActionButtons() {
    // Export and key details are not touched here. They keep their last state until the next
    // selection change in the active keys table.
    if (deleteKeys!=null) {
      deleteKeys.setEnabled(false);
    }
    if (publishKeys!=null) {
      publishKeys.setEnabled(false);
    }
    if (clearKeys!=null) {
      clearKeys.setEnabled(false);
    }
  }
  
}
