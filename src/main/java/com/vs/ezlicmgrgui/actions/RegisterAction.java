/*
 * Backs a product registration dialog whose text fields and toggle buttons are injected through
 * setters and read by the register, cancel and remind handlers. The constructor copies the name,
 * company and email captured when the license was accepted into static fields, and the matching
 * setters pre-fill those fields from them. Register validates the input, URL-encodes the form
 * together with values from the stored license configuration into a POST body, writes it to a file
 * and posts it. It then records the registration date, disables the main window's Register menu
 * item and hides the dialog. Cancel and remind both persist a no-reminder flag in the license
 * configuration and hide the dialog.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.VendorLicense;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

public class RegisterAction extends AbstractAction
{
    public RegisterAction()
    {
        super();
        // Runs only when an accepted name exists; company and email are copied inside this branch,
        // so they stay unset whenever the name is null.
        if ( EZLicenseManager.licAcceptName != null )
        {
            // Splits on spaces: the first token becomes the first name, the second the last name,
            // and any further tokens are dropped, so "Ann Marie Lee" gives first "Ann" and last
            // "Marie".
            StringTokenizer st = new StringTokenizer( EZLicenseManager.licAcceptName, " " );
            if ( st.hasMoreTokens() )
            {
                RegisterAction.acceptFirstName = st.nextToken();
                if ( st.hasMoreTokens() ) RegisterAction.acceptLastName = st.nextToken();
            }
            if ( EZLicenseManager.licAcceptCompany != null ) RegisterAction.acceptCompany = EZLicenseManager.licAcceptCompany;
            if ( EZLicenseManager.licAcceptEmail != null ) RegisterAction.acceptEmail = EZLicenseManager.licAcceptEmail;
        }
    }
    // Override inherited functionality
    public void actionPerformed( ActionEvent ev )
    {
        // This class's handling lives in cancel, remind and register; a generic action event only
        // reports a system error against the source component.
        EZLicenseManager.displaySystemError( (JComponent)ev.getSource(), new Throwable(), "unimplemented RegisterAction" );
    }
    // Action Methods
    public void cancel( ActionEvent ev )
    {
        // The window is hidden only after the preference is saved; if saving throws, the dialog
        // stays open and the error is shown against the source component.
        try
        {
            this.doCancelRegistration();
            ((JComponent)ev.getSource()).getTopLevelAncestor().setVisible( false );
        }
        catch ( Exception e )
        {
            EZLicenseManager.displaySystemError( (JComponent)ev.getSource(), e, null );
        }
    }
    public void remind( ActionEvent ev )
    {
        try
        {
            // Follows the same flow as cancel: it persists the flag first and hides the top-level
            // window only if that succeeds.
            this.doRemindRegistration();
            ((JComponent)ev.getSource()).getTopLevelAncestor().setVisible( false );
        }
        catch ( Exception e )
        {
            EZLicenseManager.displaySystemError( (JComponent)ev.getSource(), e, null );
        }
    }
    public void register( ActionEvent ev )
    {
        // Declared outside the try so the error dialog in the catch can be parented to it; it
        // stays null if casting the event source fails.
        JComponent source = null;
        try
        {
            source = (JComponent)ev.getSource();
            // Validate the input data
            if ( this.validateInput() == false ) return;
            // Collect the UI data and POST it
            this.doRegistration( source );
            // Registered: the main window's Register entry is no longer offered.
            if ( EZLicenseManager.GetMediator() != null && EZLicenseManager.GetMediator().getRegisterMenuItem() != null ) EZLicenseManager.GetMediator().getRegisterMenuItem().setEnabled( false );
            // Stores the registration date and saves the configuration before the dialog is
            // hidden; a save failure lands in the catch and leaves the dialog open.
            VendorLicense.getConfig().setRegisterDate( new Date() );
            VendorLicense.saveConfig();
            // Close parent frame
            ((JComponent)ev.getSource()).getTopLevelAncestor().setVisible( false );
        }
        catch ( Exception e )
        {
            // Builds "ClassName:message", for example "java.io.IOException:Connection refused"; a
            // null message shows as the text null.
            String msg = new StringBuffer(e.getClass().getName()).append( ":" ).append( e.getMessage() ).toString();
            JOptionPane.showMessageDialog( source, "The following error occurred during registration:\n" + msg + ".\nPlease try registering again at a later time.", "Error During Registration", JOptionPane.ERROR_MESSAGE );
        }
    }
    public void doCancelRegistration() throws Exception
    {
        // Sets the flag that suppresses further registration reminders and writes the
        // configuration out; either step may throw to the caller.
        VendorLicense.getConfig().setNoRegReminder( true );
        VendorLicense.saveConfig();
    }
    public void doRemindRegistration() throws Exception
    {
        // Persists the same no-reminder flag as doCancelRegistration and lets any failure
        // propagate to remind.
        VendorLicense.getConfig().setNoRegReminder( true );
        VendorLicense.saveConfig();
    }
    /**
     * Returns the POST body once the registration is recorded, or null when the post failed and
     * the user declined the email fallback; the source component parents the dialogs.
     */
    public String doRegistration( JComponent source ) throws Exception
    {
        String postData = this.buildPostData();
        String fileName = "register.txt";
        // If the post file cannot be written, no post is attempted and control falls through to
        // recording the registration date.
        if ( HttpAction.makePostFile( postData, fileName ) )
        {
            // The post sends the file just written, so makePostFile must succeed first; a false
            // result leads to the email fallback prompt.
            boolean success = HttpAction.doPost( "http://www.vendor.example/ezlm/ezlmRegister.php", fileName );
            if ( success == false )
            {
                int result = JOptionPane.showConfirmDialog( source, "There seems to be a problem with the registration web site at the moment.\nYour registration information has been captured in a file.\nWould you like to email the registration information file instead?", "Registration Web Site Not Available", JOptionPane.YES_NO_OPTION );
                // Yes shows the full path of the saved file for the user to email; No returns null
                // before any registration date is stored.
                if ( result == JOptionPane.YES_OPTION ) JOptionPane.showMessageDialog( source, "To receive proper license quota credit for registering, \nplease email the contents of the following file as \ninline text to register@vendor.example:\n" + HttpAction.makeFullPostFileName( fileName ), "Getting Credited For Your Product Registration", JOptionPane.INFORMATION_MESSAGE );
                else return null;
            }
        }
        // Reached after a successful post, after the email fallback is accepted, or when the post
        // file could not be written.
        VendorLicense.getConfig().setRegisterDate( new Date() );
        VendorLicense.saveConfig();
        return postData;
    }
    private String buildPostData() throws Exception
    {
        // Every user-entered value and every configuration string is URL-encoded as UTF-8, so
        // characters such as & or = inside a field cannot split a key=value pair.
        String postData = "";
        String encoding = null;
        try
        {
            encoding = "UTF-8";
            // The four core contact pairs are always sent, each trimmed, and emailPermission is
            // fixed to true.
            postData = "fname=" + URLEncoder.encode(this.getFirstNameField().getText().trim(), encoding) +
                "&lname=" + URLEncoder.encode(this.getLastNameField().getText().trim(), encoding) +
                "&phone=" + URLEncoder.encode(this.getContactPhoneField().getText().trim(), encoding) +
                "&email=" + URLEncoder.encode(this.getContactEmailField().getText().trim(), encoding) + 
                "&emailPermission=true"
            ;
            // Optional fields are appended only when non-blank after trimming, so an empty company
            // sends no company key at all.
            if ( this.getCompanyField().getText() != null && this.getCompanyField().getText().trim().equals( "" ) == false )
                postData += "&company=" + URLEncoder.encode(this.getCompanyField().getText().trim(), encoding);
            if ( this.getWebSiteField().getText() != null && this.getWebSiteField().getText().trim().equals( "" ) == false )
                postData += "&url=" + URLEncoder.encode(this.getWebSiteField().getText().trim(), encoding);
            if ( this.getAlternatePhoneField().getText() != null && this.getAlternatePhoneField().getText().trim().equals( "" ) == false )
                postData += "&altphone=" + URLEncoder.encode(this.getAlternatePhoneField().getText().trim(), encoding);
            if ( this.getAlternateEmailField().getText() != null && this.getAlternateEmailField().getText().trim().equals( "" ) == false )
                postData += "&altemail=" + URLEncoder.encode(this.getAlternateEmailField().getText().trim(), encoding);
            // Each selected toggle adds a key=true flag and unselected ones add nothing, so the
            // body carries only the selections.
            if ( this.getJavaCb().isSelected() ) postData += "&javaLang=true";
            if ( this.getCppCb().isSelected() ) postData += "&cppLang=true";
            if ( this.getCshCb().isSelected() ) postData += "&cshLang=true";
            if ( this.getPerlCb().isSelected() ) postData += "&perlLang=true";
            if ( this.getVbCb().isSelected() ) postData += "&vbLang=true";
            // An "other" selection sends its trimmed text instead of true, which is why
            // validateInput demands that text when the toggle is selected.
            if ( this.getOthlCb().isSelected() ) postData += "&otherLang=" + URLEncoder.encode(this.getOtherLangField().getText().trim(), encoding);
            if ( this.getGameCb().isSelected() ) postData += "&gameApp=true";
            if ( this.getUtilCb().isSelected() ) postData += "&utilApp=true";
            if ( this.getToolCb().isSelected() ) postData += "&toolApp=true";
            if ( this.getShwCb().isSelected() ) postData += "&shwApp=true";
            if ( this.getSbizCb().isSelected() ) postData += "&sbizApp=true";
            if ( this.getEntCb().isSelected() ) postData += "&entApp=true";
            if ( this.getSrvCb().isSelected() ) postData += "&srvApp=true";
            if ( this.getOthaCb().isSelected() ) postData += "&otherApp=" + URLEncoder.encode(this.getOtherAppField().getText().trim(), encoding);
            if ( this.getWinCb().isSelected() ) postData += "&winPlat=true";
            if ( this.getMacCb().isSelected() ) postData += "&macPlat=true";
            if ( this.getLnxCb().isSelected() ) postData += "&lnxPlat=true";
            if ( this.getUnixCb().isSelected() ) postData += "&unixPlat=true";
            if ( this.getOthpCb().isSelected() ) postData += "&otherPlat=" + URLEncoder.encode(this.getOtherPlatField().getText().trim(), encoding);
            // Configuration dates are formatted as zero-padded year-month-day before encoding.
            postData += "&installDate=" + URLEncoder.encode(new SimpleDateFormat( "yyyy-MM-dd" ).format( VendorLicense.getConfig().getInstallDate() ), encoding);
            postData += "&upgradeDate=" + URLEncoder.encode(new SimpleDateFormat( "yyyy-MM-dd" ).format( VendorLicense.getConfig().getUpgradeDate() ), encoding);
            postData += "&licenseAcceptDate=" + URLEncoder.encode(new SimpleDateFormat( "yyyy-MM-dd" ).format( VendorLicense.getConfig().getLicenseAcceptDate() ), encoding);
            // registerDate is taken when the body is built, separately from the date later stored
            // in the configuration.
            postData += "&registerDate=" + URLEncoder.encode(new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() ), encoding);
            // Quota values are plain numbers and are appended without encoding.
            postData += "&quotaToDate=" + String.valueOf( VendorLicense.getConfig().getQuotaToDate() );
            postData += "&quotaLast=" + String.valueOf( VendorLicense.getConfig().getQuotaLast() );
            postData += "&licenseKey=" + URLEncoder.encode(VendorLicense.getConfig().getLicenseKey(), encoding);
            postData += "&userName=" + URLEncoder.encode(VendorLicense.getConfig().getUserName(), encoding);
            postData += "&hostName=" + URLEncoder.encode(VendorLicense.getConfig().getHostName(), encoding);
            postData += "&companyName=" + URLEncoder.encode(VendorLicense.getConfig().getCompanyName(), encoding);
            postData += "&installDir=" + URLEncoder.encode(VendorLicense.getConfig().getInstallDir(), encoding);
        }
        catch ( UnsupportedEncodingException e ) { ; }
        return postData;
    }
    private boolean validateInput()
    {
        // The registration dialog is looked up by its resource name only to parent the error
        // messages.
        JDialog frame = (JDialog)Resource.getCore( "xit/register.xit" );
        // msg doubles as the result: it stays null only when every check passes.
        String msg = null;
        // Checks run in a fixed order and stop at the first failure, which shows one message and
        // moves focus to that field; required fields are rejected when blank after trimming.
        if ( this.firstNameField.getText().trim().length() <= 0 )
        {
            msg = "Please provide a First Name field value";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.firstNameField.requestFocus();
        }
        else if ( this.lastNameField.getText().trim().length() <= 0 )
        {
            msg = "Please provide a Last Name field value";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.lastNameField.requestFocus();
        }
        else if ( this.companyField.getText().trim().length() <= 0 )
        {
            msg = "Please provide a Company field value";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.companyField.requestFocus();
        }
        else if ( this.contactPhoneField.getText().trim().length() <= 0 )
        {
            msg = "Please provide a Phone Number field value";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.contactPhoneField.requestFocus();
        }
        else if ( this.contactEmailField.getText().trim().length() <= 0 )
        {
            msg = "Please provide an Email field value";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.contactEmailField.requestFocus();
        }
        else if ( this.othlCb.isSelected() && this.otherLangField.getText().trim().length() <= 0 )
        {
            msg = "Please specify the name for the 'Other Language' selection";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.otherLangField.requestFocus();
        }
        else if ( this.othaCb.isSelected() && this.otherAppField.getText().trim().length() <= 0 )
        {
            msg = "Please specify the name for the 'Other Application' selection";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.otherAppField.requestFocus();
        }
        else if ( this.othpCb.isSelected() && this.otherPlatField.getText().trim().length() <= 0 )
        {
            msg = "Please specify the name for the 'Other Platform' selection";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.otherPlatField.requestFocus();
        }
        else if ( CustomerCRUDAction.isValidEMail( this.contactEmailField.getText().trim() ) == false )
        {
            msg = "Please specify a valid contact email address (xxx@xxx.xxx)";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.contactEmailField.requestFocus();
        }
        else if ( this.alternateEmailField.getText().trim().length() > 0 && CustomerCRUDAction.isValidEMail( this.alternateEmailField.getText().trim() ) == false )
        {
            msg = "Please specify a valid alternate contact email address (xxx@xxx.xxx)";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.alternateEmailField.requestFocus();
        }
        else if ( this.webSiteField.getText().trim().length() > 0 && CustomerCRUDAction.isValidUrl( this.webSiteField.getText().trim() ) == false )
        {
            msg = "Please specify a valid URL (http://xxx.xxx.xxx)";
            JOptionPane.showMessageDialog( frame, msg, "Data Entry Error", JOptionPane.ERROR_MESSAGE );
            this.webSiteField.requestFocus();
        }
        return msg == null;
    }
    /*
     * Support Methods
     */
    // Helpers
    private long calculateRegistrationIncentive()
    {
        EzLicenseConfig config = null;
        // A failed configuration lookup is reported and treated as no incentive.
        try { config = VendorLicense.getConfig(); } catch ( Exception e ) { EZLicenseManager.displaySystemError( null, e, null ); return 0; }
        long updateQuotaIncentive = 0;
        // Evaluation configurations get 0.
        if ( config.getEval() == false )
        {
            // Integer arithmetic truncates: a balance of 250 at 10% gives 25, while a balance of 5
            // at 10% gives 0, which is then raised to a minimum of 1.
            updateQuotaIncentive = config.getQuotaBalance() * config.getVendorLuPolicy().getPctRegistrationLuIncentive() / 100;
            if ( updateQuotaIncentive == 0 ) updateQuotaIncentive = 1;
        }
        return updateQuotaIncentive;
    }
    /*
     * Properties (for UI access)
     */
    // FirstName
    public JTextComponent getFirstNameField() { return this.firstNameField; }
    /**
     * The constructor must run before this setter for pre-fill to happen; when a stored first name
     * exists, it replaces whatever text the field held.
     */
    public void setFirstNameField( JTextComponent firstNameField ) { this.firstNameField = firstNameField; if ( RegisterAction.acceptFirstName != null ) this.firstNameField.setText( RegisterAction.acceptFirstName ); }
    private JTextComponent firstNameField;
    // LastName
    public JTextComponent getLastNameField() { return this.lastNameField; }
    /**
     * Pre-fills from the second token of the accepted name, if there was one.
     */
    public void setLastNameField( JTextComponent lastNameField ) { this.lastNameField = lastNameField; if ( RegisterAction.acceptLastName != null ) this.lastNameField.setText( RegisterAction.acceptLastName ); }
    private JTextComponent lastNameField;
    // Company
    public JTextComponent getCompanyField() { return this.companyField; }
    /**
     * Pre-fills from the accepted company only when an accepted name was also present at
     * construction.
     */
    public void setCompanyField( JTextComponent companyField ) { this.companyField = companyField; if ( RegisterAction.acceptCompany != null ) this.companyField.setText( RegisterAction.acceptCompany ); }
    private JTextComponent companyField;
    // ContactPhone
    public JTextComponent getContactPhoneField() { return this.contactPhoneField; }
    /**
     * Contact phone has no stored default and is required by validateInput.
     */
    public void setContactPhoneField( JTextComponent contactPhoneField ) { this.contactPhoneField = contactPhoneField; }
    private JTextComponent contactPhoneField;
    // AlternatePhone
    public JTextComponent getAlternatePhoneField() { return this.alternatePhoneField; }
    public void setAlternatePhoneField( JTextComponent alternatePhoneField ) { this.alternatePhoneField = alternatePhoneField; }
    private JTextComponent alternatePhoneField;
    // ContactEmail
    public JTextComponent getContactEmailField() { return this.contactEmailField; }
    /**
     * Pre-fills from the accepted email, which validateInput still checks for a valid format.
     */
    public void setContactEmailField( JTextComponent contactEmailField ) { this.contactEmailField = contactEmailField; if ( RegisterAction.acceptEmail != null ) this.contactEmailField.setText( RegisterAction.acceptEmail ); }
    private JTextComponent contactEmailField;
    // AlternateEmail
    public JTextComponent getAlternateEmailField() { return this.alternateEmailField; }
    public void setAlternateEmailField( JTextComponent alternateEmailField ) { this.alternateEmailField = alternateEmailField; }
    private JTextComponent alternateEmailField;
    // WebSite
    public JTextComponent getWebSiteField() { return this.webSiteField; }
    public void setWebSiteField( JTextComponent webSiteField ) { this.webSiteField = webSiteField; }
    private JTextComponent webSiteField;
    // OtherLang
    public JTextComponent getOtherLangField() { return this.otherLangField; }
    public void setOtherLangField( JTextComponent otherLangField ) { this.otherLangField = otherLangField; }
    private JTextComponent otherLangField;
    // OtherApp
    public JTextComponent getOtherAppField() { return this.otherAppField; }
    public void setOtherAppField( JTextComponent otherAppField ) { this.otherAppField = otherAppField; }
    private JTextComponent otherAppField;
    // OtherPlat
    public JTextComponent getOtherPlatField() { return this.otherPlatField; }
    public void setOtherPlatField( JTextComponent otherPlatField ) { this.otherPlatField = otherPlatField; }
    private JTextComponent otherPlatField;
    // Unused toggle button
    private JToggleButton spareToggleButton;
    // Language, application and platform selections
    public JToggleButton getJavaCb() { return this.javaCb; }
    /**
     * Toggles are read through isSelected in buildPostData and validateInput, so each must be set
     * before register runs or those calls fail on null.
     */
    public void setJavaCb( JToggleButton javaCb ) { this.javaCb = javaCb; }
    private JToggleButton javaCb;
    public JToggleButton getCppCb() { return this.cppCb; }
    public void setCppCb( JToggleButton cppCb ) { this.cppCb = cppCb; }
    private JToggleButton cppCb;
    public JToggleButton getCshCb() { return this.cshCb; }
    public void setCshCb( JToggleButton cshCb ) { this.cshCb = cshCb; }
    private JToggleButton cshCb;
    public JToggleButton getPerlCb() { return this.perlCb; }
    public void setPerlCb( JToggleButton perlCb ) { this.perlCb = perlCb; }
    private JToggleButton perlCb;
    public JToggleButton getVbCb() { return this.vbCb; }
    public void setVbCb( JToggleButton vbCb ) { this.vbCb = vbCb; }
    private JToggleButton vbCb;
    public JToggleButton getOthlCb() { return this.othlCb; }
    public void setOthlCb( JToggleButton othlCb ) { this.othlCb = othlCb; }
    private JToggleButton othlCb;
    public JToggleButton getGameCb() { return this.gameCb; }
    public void setGameCb( JToggleButton gameCb ) { this.gameCb = gameCb; }
    private JToggleButton gameCb;
    public JToggleButton getUtilCb() { return this.utilCb; }
    public void setUtilCb( JToggleButton utilCb ) { this.utilCb = utilCb; }
    private JToggleButton utilCb;
    public JToggleButton getToolCb() { return this.toolCb; }
    public void setToolCb( JToggleButton toolCb ) { this.toolCb = toolCb; }
    private JToggleButton toolCb;
    public JToggleButton getShwCb() { return this.shwCb; }
    public void setShwCb( JToggleButton shwCb ) { this.shwCb = shwCb; }
    private JToggleButton shwCb;
    public JToggleButton getSbizCb() { return this.sbizCb; }
    public void setSbizCb( JToggleButton sbizCb ) { this.sbizCb = sbizCb; }
    private JToggleButton sbizCb;
    public JToggleButton getEntCb() { return this.entCb; }
    public void setEntCb( JToggleButton entCb ) { this.entCb = entCb; }
    private JToggleButton entCb;
    public JToggleButton getSrvCb() { return this.srvCb; }
    public void setSrvCb( JToggleButton srvCb ) { this.srvCb = srvCb; }
    private JToggleButton srvCb;
    public JToggleButton getOthaCb() { return this.othaCb; }
    public void setOthaCb( JToggleButton othaCb ) { this.othaCb = othaCb; }
    private JToggleButton othaCb;
    public JToggleButton getWinCb() { return this.winCb; }
    public void setWinCb( JToggleButton winCb ) { this.winCb = winCb; }
    private JToggleButton winCb;
    public JToggleButton getMacCb() { return this.macCb; }
    public void setMacCb( JToggleButton macCb ) { this.macCb = macCb; }
    private JToggleButton macCb;
    public JToggleButton getLnxCb() { return this.lnxCb; }
    public void setLnxCb( JToggleButton lnxCb ) { this.lnxCb = lnxCb; }
    private JToggleButton lnxCb;
    public JToggleButton getUnixCb() { return this.unixCb; }
    public void setUnixCb( JToggleButton unixCb ) { this.unixCb = unixCb; }
    private JToggleButton unixCb;
    public JToggleButton getOthpCb() { return this.othpCb; }
    public void setOthpCb( JToggleButton othpCb ) { this.othpCb = othpCb; }
    private JToggleButton othpCb;
    public JLabel getRegisterMsgLabel() { return registerMsgLabel; }
    /**
     * Setting the label also replaces its text with a fixed registration prompt.
     */
    public void setRegisterMsgLabel( JLabel registerMsgLabel ) { this.registerMsgLabel = registerMsgLabel; this.registerMsgLabel.setText( "Register Your Product Today And Stay Informed About EasyLicenser" ); }
    private JLabel registerMsgLabel;
    /*
     * Class Members
     */
    private static String acceptFirstName = null;
    /**
     * These fields are static, so values captured by any instance's constructor persist for later
     * instances; null means there is no default to pre-fill.
     */
    private static String acceptLastName = null;
    private static String acceptCompany = null;
    private static String acceptEmail = null;
}
