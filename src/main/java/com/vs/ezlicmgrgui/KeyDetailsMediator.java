package com.vs.ezlicmgrgui;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Connects the components of the dispcomponent that show the key data with the
 * actions working on them. It implements the DocumentListener, ItemListener and
 * TableModelListener interfaces; the listener's methods track whether any of the
 * key data fields was modified and update the enabled state of the actions.
 */
public class KeyDetailsMediator implements DocumentListener, ItemListener, TableModelListener{
    /**
     * Flag to retain info about any modifications in any field of the dispcomponent
     * used to display the info.
     */
    private boolean anyChanges ;
    private JTabbedPane keyTabbedPane ;
    private JTextComponent keyIdField ;
    private JTextComponent customerField ;
    private JTextComponent productField ;
    private JTextComponent appPwdField ;
    private JTextComponent keyVsnField ;
    private JTextComponent licenseKeyField ;
    private JTextComponent creationDate ;
    private JTextComponent creator ;
    private JTextComponent licenseModel ;
    private JTextComponent licenseType ;
    private JTextComponent licenseDataField ;
    private JLabel licenseDataLabel ;
    private JTextComponent serviceDataField ;
    private JLabel serviceDataLabel ;
    private JLabel userLimitLabel ;
    private JTextComponent userLimitDataField ;
    private JToggleButton enforceToggle ;
    private JToggleButton timedLicenseModeToggle ;
    private JTextComponent durationField ;
    private JToggleButton meteredLicenseModeToggle ;
    private JTextComponent usageQuotaField ;
    private JTable optionsTable ;
    private JTextComponent customKeyDataField ;
    private JTextComponent customCookieField ;
    private AbstractAction keyDetailAction ;
    private JButton keyDetailButton ;
    private JTextComponent chainKeyIdField ;
    private JToggleButton enableCloningToggle ;
    private JToggleButton enableChainingToggle ;
    private AbstractAction cloneKeyAction;
    private JButton cloneKeyButton;
    private EzLicenseFullInfo prevLicenseInfo ;

    private JTable activeTable ;
    private JTextField recordCountField ;

    private boolean error ;

    /**
     * returns the component used to display the license key string in the dispcomponent. 
     * @return the component used to display the license key string in the dispcomponent. 
     */
    public JTextComponent getLicenseKeyField(){
        return licenseKeyField;
    }
    /**
     * Sets the component used to display the license key string in the dispcomponent.
     * Can be JTextArea, or JTextField or JTextPane
     * @param jtc the component used to display the license key string in the dispcomponent. 
     */
    public void setLicenseKeyField(JTextComponent jtc) {
        licenseKeyField = jtc;
        Document d = licenseKeyField.getDocument();
        // Tagging this document with a "field" property routes its edits to updateActionStates
        // instead of marking the key data as changed; documents without the property count as user
        // edits to the key data.
        d.putProperty("field", "key");
        d.addDocumentListener(this);
    }
    public JTextComponent getKeyIdField() {
        return keyIdField;
    }
    public void setKeyIdField(JTextComponent jtc) {
        // The key id field gets no listener, so typing in it neither marks a change nor updates
        // the clone actions. Those follow its text only on the next edit of the license key field.
        keyIdField = jtc;
    }

    /**
     * returns the component used to display the customer name in the dispcomponent.
     * @return the component used to display the customer name in the dispcomponent.
     */
    public JTextComponent getCustomerField() {
        return customerField;
    }
    /**
     * Sets the component used to display the customer name  in the dispcomponent.
     * @param customerField the component used to display the customer name 
     */
    public void setCustomerField(JTextComponent customerField) {
        this.customerField = customerField;
        // Programmatic setText calls reach this listener too, so filling the field when a key is
        // loaded also sets the change flag unless it is reset afterwards, as clearFields does.
        customerField.getDocument().addDocumentListener(this);
    }

    /**
     * returns the component used to display the product name in the dispcomponent.
     * @return the component used to display the product name in the dispcomponent.
     */
    public JTextComponent getProductField() {
        return productField;
    }
    /**
     * Sets the component used to display the product name in the dispcomponent.
     * @param productField the component used to display the product name
     */
    public void setProductField(JTextComponent productField) {
        // No document listener is added for the product, application password, version, creation
        // date, creator, model or type fields, so edits in them never set the change flag.
        this.productField = productField;
    }
    /**
     * returns the component used to display the application password in the dispcomponent.
     * @return the component used to display the application password in the dispcomponent.
     */
    public JTextComponent getAppPwdField() {
        return appPwdField;
    }
    /**
     * Sets the component used to display the application password 
     * @param appPwdField the component used to display the application password 
     */
    public void setAppPwdField(JTextComponent appPwdField) {
        this.appPwdField = appPwdField;
    }
    /**
     * returns the component used to display the keyspec version number.
     * @return the component used to display the keyspec version number.
     */
    public JTextComponent getKeyVsnField() {
        return keyVsnField;
    }
    /**
     * Sets the component used to display the keyspec version number.
     * @param verNoField the component used to display the keyspec version number.
     */
    public void setKeyVsnField(JTextComponent verNoField) {
        this.keyVsnField = verNoField;
    }
    /**
     * returns the component used to display the creation date.
     * @return the component used to display the creation date.
     */
    public JTextComponent getCreationDate() {
        return creationDate;
    }
    /**
     * Sets the component used to display the creation date in the dispcomponent.
     * @param creationDate the component used to display the creation date.
     */
    public void setCreationDate(JTextComponent creationDate) {
        this.creationDate = creationDate;
    }
    /**
     * returns the component used to display the license creator.
     * @return the component used to display the license creator.
     */
    public JTextComponent getCreator() {
        return creator;
    }
    /**
     * Sets the component used to display the license creator in the dispcomponent.
     * @param creator the component used to display the license creator in the dispcomponent.
     */
    public void setCreator(JTextComponent creator) {
        this.creator = creator;
    }
    /**
     * returns the component used to display the license model
     * @return the component used to display the license model
     */
    public JTextComponent getLicenseModel() {
        return licenseModel;
    }
    /**
     * Sets the component used to display the license model
     * @param licenseModel the component used to display the license model
     */
    public void setLicenseModel(JTextComponent licenseModel) {
        this.licenseModel = licenseModel;
    }
    /**
     * returns the component used to display the licenseType
     * @return the component used to display the licenseType
     */
    public JTextComponent getLicenseType() {
        return licenseType;
    }
    /**
     * Sets the component used to display the licenseType
     * @param licenseType the component used to display the licenseType
     */
    public void setLicenseType(JTextComponent licenseType) {
        this.licenseType = licenseType;
    }
    /**
     * returns the component used to display the licenseDataField
     * @return the component used to display the licenseDataField
     */
    public JTextComponent getLicenseDataField() {
        return licenseDataField;
    }
    /**
     * Sets the component used to display the licenseDataField
     * @param licenseDataField the component used to display the licenseDataField
     */
    public void setLicenseDataField(JTextComponent licenseDataField) {
        this.licenseDataField = licenseDataField;
        licenseDataField.getDocument().addDocumentListener(this);
    }
    /**
     * Returns the JLabel enclosing the licenseDataField
     * @return the JLabel enclosing the licenseDataField
     */
    public JLabel getLicenseDataLabel() {
        return licenseDataLabel;
    }
    /**
     * Sets the component used to display the label enclosing the licenseDataField
     * @param licenseDataLabel the component used to display the label enclosing the licenseDataField
     */
    public void setLicenseDataLabel(JLabel licenseDataLabel) {
        this.licenseDataLabel = licenseDataLabel;
    }
    public JTextComponent getServiceDataField() {
        return serviceDataField;
    }
    public void setServiceDataField(JTextComponent serviceDataField) {
        this.serviceDataField = serviceDataField;
        serviceDataField.getDocument().addDocumentListener(this);
    }
    public JLabel getServiceDataLabel() {
        return serviceDataLabel;
    }
    public void setServiceDataLabel(JLabel serviceDataLabel) {
        this.serviceDataLabel = serviceDataLabel;
    }
    public JLabel getUserLimitLabel() {
        return userLimitLabel;
    }
    public void setUserLimitLabel(JLabel lb) {
        userLimitLabel = lb ;
        userLimitLabel.setVisible(true);
    }
    public JTextComponent getUserLimitDataField() {
        return userLimitDataField;
    }
    public void setUserLimitDataField(JTextComponent userLimitDataField) {
        this.userLimitDataField = userLimitDataField;
        userLimitDataField.getDocument().addDocumentListener(this);
        // The user limit row is shown as soon as its field is set, the same state that clearFields
        // restores.
        userLimitDataField.setVisible(true);
    }
    public JToggleButton getEnforceToggle() {
        return enforceToggle;
    }
    public void setEnforceToggle(JToggleButton tb) {
        this.enforceToggle = tb ;
        enforceToggle.addItemListener(this);
        enforceToggle.setEnabled(false);
    }
    public JTabbedPane getKeyTabbedPane() {
        return keyTabbedPane;
    }
    public void setKeyTabbedPane(JTabbedPane keyTabbedPane) {
        this.keyTabbedPane =keyTabbedPane ;
        // setSelectedIndex(0) throws IndexOutOfBoundsException on a pane with no tabs, so the pane
        // needs its tabs before it is set here. clearFields selects the first tab the same way.
        keyTabbedPane.setSelectedIndex(0);
    }
    public JToggleButton getTimedLicenseModeToggle() {
        return timedLicenseModeToggle;
    }
    public void setTimedLicenseModeToggle(JToggleButton timedLicenseModeToggle) {
        this.timedLicenseModeToggle = timedLicenseModeToggle;
        timedLicenseModeToggle.addItemListener(this);
        timedLicenseModeToggle.setEnabled(false);
    }
    public JTextComponent getDurationField() {
        return durationField;
    }
    public void setDurationField(JTextComponent df) {
        this.durationField = df ;
        durationField.getDocument().addDocumentListener(this);
    }
    public JToggleButton getMeteredLicenseModeToggle() {
        return meteredLicenseModeToggle;
    }
    public void setMeteredLicenseModeToggle(JToggleButton meteredLicenseModeToggle) {
        this.meteredLicenseModeToggle = meteredLicenseModeToggle ;
        meteredLicenseModeToggle.addItemListener(this);
        meteredLicenseModeToggle.setEnabled(false);
    }
    public JTextComponent getUsageQuotaField() {
        return usageQuotaField;
    }
    public void setUsageQuotaField(JTextComponent usageQuotaField) {
        this.usageQuotaField = usageQuotaField;
        usageQuotaField.getDocument().addDocumentListener(this);
    }
    public JTable getOptionsTable() {
        return optionsTable;
    }
    public void setOptionsTable(JTable ot) {
        this.optionsTable = ot;        
        // The listener is attached to the model present at this call. If the table is later given
        // another model, its edits no longer reach tableChanged.
        optionsTable.getModel().addTableModelListener(this);
    }
    public JTextComponent getCustomKeyDataField() {
        return customKeyDataField;
    }

    public void setCustomKeyDataField(JTextComponent customKeyDataField) {
        this.customKeyDataField = customKeyDataField;
        customKeyDataField.getDocument().addDocumentListener(this);
    }

    public JTextComponent getCustomCookieField() {
        return customCookieField;
    }
    public void setCustomCookieField(JTextComponent customCookieField) {
        this.customCookieField = customCookieField;
        customCookieField.getDocument().addDocumentListener(this);
    }
    public AbstractAction getKeyDetailAction() {
        return keyDetailAction;
    }
    public void setKeyDetailAction(AbstractAction keyDetailAction) {
        this.keyDetailAction = keyDetailAction;
    }
    public JButton getKeyDetailButton() {
        return keyDetailButton;
    }
    public void setKeyDetailButton(JButton keyDetailButton) {
        this.keyDetailButton = keyDetailButton;
    }
    public JTextComponent getChainKeyIdField() {
        return chainKeyIdField;
    }
    public void setChainKeyIdField(JTextComponent chainKeyIdField) {
        this.chainKeyIdField = chainKeyIdField;
    }
    public JToggleButton getEnableCloningToggle() {
        return enableCloningToggle;
    }
    public void setEnableCloningToggle(JToggleButton enableCloningToggle) {
        this.enableCloningToggle = enableCloningToggle;
        // Starts disabled. Only clearFields(true) enables it, and chaining stays disabled until
        // cloning is selected.
        enableCloningToggle.setEnabled(false);
        enableCloningToggle.addItemListener(this);
    }
    public JToggleButton getEnableChainingToggle() {
        return enableChainingToggle;
    }
    public void setEnableChainingToggle(JToggleButton enableChainingToggle) {
        this.enableChainingToggle = enableChainingToggle;
        this.enableChainingToggle.setEnabled(false);
        enableChainingToggle.addItemListener(this);
    }
    public AbstractAction getCloneKeyAction() {
        return cloneKeyAction;
    }
    public void setCloneKeyAction(AbstractAction cloneKeyAction) {
        this.cloneKeyAction = cloneKeyAction;
    }
    public JButton getCloneKeyButton() {
        return cloneKeyButton;
    }
    public void setCloneKeyButton(JButton cloneKeyButton) {
        this.cloneKeyButton = cloneKeyButton;
    }
    public EzLicenseFullInfo getPrevLicenseInfo() {
        return prevLicenseInfo;
    }
    public void setPrevLicenseInfo(EzLicenseFullInfo prevLicenseInfo) {
        this.prevLicenseInfo = prevLicenseInfo;
    }
    public JTable getActiveTable() {
        return activeTable;
    }
    public void setActiveTable(JTable at) {
        activeTable = at;
    }
    public JTextField getRecordCountField() {
        return recordCountField;
    }
    public void setRecordCountField(JTextField rcf) {
        recordCountField = rcf;
    }
    /**
     * All component fields start null, and each setter registers this mediator on its component
     * where needed. The listener methods and clearFields read those fields directly, so every
     * component they use must be set before the first event or clear.
     */
    public KeyDetailsMediator(){
    }

    public void itemStateChanged(ItemEvent e) {
        // For a toggle button the event item is the button itself, so the identity test picks out
        // the source. Item events fire on selection and on deselection, including the setSelected
        // calls made by clearFields.
        if (e.getItem() == getEnableCloningToggle()) {
            if (getEnableCloningToggle().isSelected()) {
                // Chaining can only be switched while cloning is selected. The chaining toggle
                // must be set before the cloning toggle fires, or this throws a
                // NullPointerException.
                getEnableChainingToggle().setEnabled(true);
            }else {
                getEnableChainingToggle().setEnabled(false);
            }
            // Toggling cloning is not treated as a key data modification, so the change flag is
            // reset here even if it was set before.
            anyChanges = false;
        }
        
        // The options table never raises item events here, so its comparison is always false;
        // table edits reach the flag through tableChanged instead.
        if (e.getItem() == getEnforceToggle() || e.getItem() == getTimedLicenseModeToggle() || e.getItem() == getMeteredLicenseModeToggle() || e.getItem() == getOptionsTable()) {
            anyChanges = true ;
            
        }else if (getKeyDetailButton().isEnabled()) {
            getKeyDetailButton().doClick();
        }
    }
    public void changedUpdate(DocumentEvent e) {
        // A null "field" property marks an ordinary key data field, so the edit counts as a
        // modification; a tagged document only refreshes which actions are enabled.
        if (e.getDocument().getProperty("field") == null) {
            anyChanges = true;
        }else {
            // Attribute changes follow the same rule as inserts and removals, so a styled text
            // component behaves like a plain one.
            updateActionStates(e.getDocument());
        }
    }

    public void insertUpdate(DocumentEvent e) {
        if (e.getDocument().getProperty("field") == null) {
            anyChanges = true;
        }else {
            updateActionStates(e.getDocument());
        }
    }
    public void removeUpdate(DocumentEvent e) {
        if (e.getDocument().getProperty("field") == null) {
            anyChanges = true;
        }else {
            updateActionStates(e.getDocument());
        }
    }
    /**
     * Recomputes the enabled state of the key detail and clone actions from the current text, so
     * it runs on every edit to a tagged document, including edits made programmatically by
     * clearFields. Text made only of whitespace counts as empty, so "  " disables both actions.
     */
    private void updateActionStates(Document document) {
        try{
            // Requires the license key field, key id field, both actions and the clone button to
            // be set beforehand; a missing one throws and goes to the error display below.
            keyDetailAction.setEnabled(licenseKeyField.getText().trim().length() > 0);
            // The clone action and button depend on the key id field alone. A license key with an
            // empty key id therefore leaves key details enabled but cloning disabled.
            cloneKeyAction.setEnabled(keyIdField.getText().trim().length() > 0);
            cloneKeyButton.setEnabled(keyIdField.getText().trim().length() > 0);
        }catch (Exception ex) {
            EZLicenseManager.displaySystemError(licenseKeyField, ex, null);
        }
    }
    public void tableChanged(TableModelEvent e) {
        // Every table model event counts as a change, including the row removal done by
        // clearFields, which is why clearFields resets the flag afterwards.
        anyChanges = true ;
    }
    public void setError(boolean err) {
        error = err ;
    }
    public boolean getError() {
        return error ;
    }
    /**
     * Clears everything and also resets the cloning state and the change flag.
     */
    public void clearFields() {
        clearFields(true);
    }
    /**
     * Resets every display component to its empty, read-only default. With clone false the cloning
     * and chaining toggles, the clone action and the change flag are left as they are, so a
     * pending change survives the reset (the changes made by the clearing itself do not count).
     * Every component used here must have been set through its setter first, or this throws a
     * NullPointerException.
     */
    public void clearFields(boolean clone) {
        // Saved before clearing, because the setText, setSelected and setRowCount calls below fire
        // this mediator's own listeners. Without the saved value, the flag would end up set by the
        // clearing itself.
        boolean pendingChanges = anyChanges;
        getKeyTabbedPane().setSelectedIndex(0);
        keyIdField.setText(null);
        customerField.setText(null);
        productField.setText(null);
        appPwdField.setText(null);
        keyVsnField.setText(null);
        // Clearing the license key field fires its document listener, which disables the key
        // detail action and, since the key id field was cleared just before, the clone actions
        // too.
        licenseKeyField.setText(null);
        creationDate.setText(null) ;
        creator.setText(null);
        licenseModel.setText(null);
        licenseType.setText(null);
        licenseDataField.setText(null);
        licenseDataField.setEditable(false);
        licenseDataLabel.setText("User/Host/Network:");
        serviceDataField.setText(null);
        serviceDataField.setEditable(false);
        serviceDataLabel.setText("Service:");

        userLimitLabel.setText("User/CPU/MHZ Limit:");
        userLimitDataField.setText(null);
        userLimitDataField.setEditable(false);
        // After a reset the user limit row is shown and the service row hidden, matching the label
        // texts set just above.
        userLimitLabel.setVisible(true) ;
        userLimitDataField.setVisible(true);

        serviceDataLabel.setVisible(false);
        serviceDataField.setVisible(false);
        // If the toggle was selected, deselecting it fires itemStateChanged and sets the change
        // flag. The value saved at the start undoes that.
        enforceToggle.setSelected(false);
        enforceToggle.setEnabled(false);
        timedLicenseModeToggle.setSelected(false);
        timedLicenseModeToggle.setEnabled(false);
        durationField.setText(null);
        durationField.setEditable(false);
        
        meteredLicenseModeToggle.setSelected(false);
        meteredLicenseModeToggle.setEnabled(false);
        usageQuotaField.setText(null);
        usageQuotaField.setEditable(false);
        ((OptionsChooserTableModel)optionsTable.getModel()).setRowCount(0);
        customKeyDataField.setText(null);
        customCookieField.setText(null);
        customKeyDataField.setEditable(false);
        customCookieField.setEditable(false);
        // Disabled directly as well, because setting null text on a field that is already empty
        // fires no document event, so updateActionStates would not run.
        keyDetailAction.setEnabled(false);
        chainKeyIdField.setText(null);
        // The chain key id field is hidden after every clear, whatever the clone argument.
        chainKeyIdField.setVisible(false);
        // The error flag is only reset here or through setError, so it persists from one load to
        // the next until a clear.
        error = false;
        if (clone) {
            // Deselecting a selected cloning toggle fires itemStateChanged, which also disables
            // chaining and clears the flag. The calls below reach the same end state when the
            // toggle was already deselected.
            enableCloningToggle.setSelected(false);
            enableCloningToggle.setEnabled(true);
            enableChainingToggle.setSelected(false);
            enableChainingToggle.setEnabled(false);
            cloneKeyAction.setEnabled(false);
            anyChanges = false ;
        } else {
            anyChanges = pendingChanges;
        }
        // These references belong to the key that was shown, so they are dropped here and must be
        // set again for the next key.
        prevLicenseInfo = null;
        activeTable = null;
        recordCountField = null;
    }
    public boolean getAnyChanges() {
        return anyChanges ;
    }
    public void setAnyChanges(boolean anyChanges) {
        this.anyChanges = anyChanges ;
    }

}
