package com.vs.ezlicmgrgui.actions;

import com.elmerix.PropertyMap;
import com.elmerix.Resource;
import com.elmerix.xalt.Hyperlink;
import com.vs.ezdbmgr.EZDBDuplicateKeyException;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.ImpExpManager;
import com.vs.ezlicmgrgui.KeyDetailsMediator;
import com.vs.ezlicmgrgui.KeyImpExpImpl;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.UIImportExport;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionExceededLimits;
import com.vs.ezlicrun.EzLicExceptionExpired;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * One instance acts both as the ItemListener for the license-type choosers and as the holder of
 * the public ActionEvent methods below; its plain actionPerformed only reports an error.
 */
public class LicenseAction extends AbstractAction implements ItemListener {

	private static final String hiddenValue = "mxzuedyhhrefy";

    /**
     * Resource paths handed to Resource.getCore; PUBLISHKEYS_XIT is loaded as the JFileChooser
     * used when keys are published right after generation or cloning.
     */
    public static final String PUBLISHKEYS_XIT = "xit/publishKeys.xit";
    public static final String EXPORTKEYS_XIT = "xit/export.xit";
	public static final String IMPORTKEYS_XIT = "xit/import.xit";
	public static final String MANAGEKEYS_XIT = "xit/manageKeys.xit";


	/**
	 * Null until setMediator is called; publish(ActionEvent) and delete test it to decide whether
	 * to use a FilterKeysMediator taken from the event source instead.
	 */
	private Mediator mediator = null;

	public LicenseAction(){
	}
	
	public void setMediator(Mediator med){
		this.mediator=med;
	}
	
	public Mediator getMediator(){
		return this.mediator;
	}

	/**
	 * Only SELECTED events do anything, so the DESELECTED event that accompanies every combo
	 * change is ignored and each change is handled exactly once.
	 */
	public void itemStateChanged(ItemEvent ie) {

		if( EZLicenseManager.chkDebug(10) )
			System.out.println("LicenseAction: itemStateChanged: enter.");
		if( ie.getStateChange()==ItemEvent.SELECTED ) {
			if( EZLicenseManager.chkDebug(10) )
				System.out.println("LicenseAction: itemStateChanged SELECTED state change.");
			JTabbedPane tabs = mediator.getLicenseParsTabbedPane();
			// Switching to tab 0 first means the visibility test below finds the advanced tab
			// unselected, so in edition 2 that tab ends up enabled but hidden.
			tabs.setSelectedIndex(0);
			boolean isPro;
			try {
				// Edition code 2 unlocks the advanced fields; if the vendor configuration cannot
				// be read, the error is shown and no labels or fields are changed.
				isPro = VendorLicense.getConfig().getEdition()==2;
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError(ie.getSource(), ex, null);
				return;
			}
			if( isPro ) {
				if( EZLicenseManager.chkDebug(10) )
					System.out.println("LicenseAction: itemStateChanged: isPro is true.");
				// tab holding the advanced (custom key / cookie) fields
				Component advancedTab = tabs.getComponentAt(2);
				advancedTab.setEnabled(true);
				// shown only if selected; a visible unselected tab paints over tab 0
				advancedTab.setVisible(tabs.getSelectedComponent() == advancedTab);
				// Clearing with null also removes the reserved placeholder text that the
				// network-server branch below may have written into these fields.
				mediator.getCustomCookieField().setText(null);
				mediator.getCustomKeyDataField().setText(null);
				mediator.getCustomCookieField().setEnabled(true);
				mediator.getCustomKeyDataField().setEnabled(true);
			}
			// Branching compares the item's display text ignoring case, so these literals must
			// match the combo entries' text apart from case.
			String str = ie.getItem().toString();
			if( EZLicenseManager.chkDebug(10) )
				System.out.println("LicenseAction: str = '"+str+"'.");
			if( str.equalsIgnoreCase("Licensed to User") ) {
				mediator.setUserLicenseData("user");
				mediator.getUserLicenseDataLabel().setText("User[@Host] Name:");
				// Only the limit label is null-checked; when it exists, the other three network
				// components are assumed to exist alongside it.
				if( mediator.getNetworkUserLimitLabel()!=null ) {
					mediator.getNetworkUserLimitLabel().setVisible(false);
					mediator.getNetworkUserLimitDataField().setVisible(false);
					mediator.getNetworkServiceLabel().setVisible(false);
					mediator.getNetworkServiceDataField().setVisible(false);
				}
			} else if( str.equalsIgnoreCase("Licensed for Machine") ) {
				mediator.setUserLicenseData("host");
				mediator.getUserLicenseDataLabel().setText("Host Name:");
				if( mediator.getNetworkUserLimitLabel()!=null ) {
					mediator.getNetworkUserLimitLabel().setVisible(false);
					mediator.getNetworkUserLimitDataField().setVisible(false);
					mediator.getNetworkServiceLabel().setVisible(false);
					mediator.getNetworkServiceDataField().setVisible(false);
				}
			} else if( str.equalsIgnoreCase("Orion Server License") ) {
				// Unlike the two branches above, this one has no null check, so the form must
				// supply all network fields whenever this item can be chosen.
				mediator.setUserLicenseData("network");
				mediator.getUserLicenseDataLabel().setText("Server User[@Host]:");
				mediator.getNetworkUserLimitLabel().setText("User Limit:");
				mediator.getNetworkUserLimitLabel().setVisible(true);
				mediator.getNetworkUserLimitDataField().setVisible(true);
				mediator.getNetworkUserLimitLabel().setEnabled(true);
				mediator.getNetworkUserLimitDataField().setEnabled(true);
				mediator.setNetworkServiceData("default");
				mediator.getNetworkServiceLabel().setText("Service:");
				mediator.getNetworkServiceLabel().setVisible(true);
				mediator.getNetworkServiceDataField().setVisible(true);
				mediator.getNetworkServiceLabel().setEnabled(true);
				mediator.getNetworkServiceDataField().setEnabled(true);
				// The advanced tab is disabled and hidden, and the custom fields are filled with
				// placeholder text and disabled, so the user cannot enter custom data for this
				// model.
				Component advancedTab = tabs.getComponentAt(2);
				advancedTab.setEnabled(false);
				advancedTab.setVisible(false);
				mediator.getCustomCookieField().setText("<reserved for Orion internal use>");
				mediator.getCustomKeyDataField().setText("<reserved for Orion internal use>");
				mediator.getCustomCookieField().setEnabled(false);
				mediator.getCustomKeyDataField().setEnabled(false);
			} else {
				// Any other item is one of the server-license types; here a failure while reading
				// the edition is only traced at debug level and does not stop the relabeling.
				if( EZLicenseManager.chkDebug(10) )
					System.out.println("LicenseAction: itemStateChanged: not User / Orion.  Checking Pro.");
				try {
					if( VendorLicense.getConfig().getEdition()==2 ) {
						if( EZLicenseManager.chkDebug(10) )
							System.out.println("LicenseAction: itemStateChanged: is Pro. clearing and enabling advanced fields.");
						mediator.getCustomKeyDataField().setText("");
						mediator.getCustomCookieField().setText("");
						tabs.getComponentAt(2).setEnabled(true);
					}
				} catch(Throwable ex) {
					if( EZLicenseManager.chkDebug(10) )
						System.out.println("LicenseAction: itemStateChanged: error during checking Pro: "+
							ex.getClass().getName());
				}
				// Server types ask for a host name; the data label names the limit that the
				// numeric field holds, for example "CPU Limit:" for the CPU count item.
				mediator.setHostName("host");
				mediator.getHostNameLabel().setText("Host Name:");
				if( str.equalsIgnoreCase("Concurrent Users Limit") )
					mediator.getServerLicenseDataLabel().setText("Concurrent User Limit:");
				else if( str.equalsIgnoreCase("Named User Limit") )
					mediator.getServerLicenseDataLabel().setText("Named Role Limit:");
				else if( str.equalsIgnoreCase("CPU Count Limit") )
					mediator.getServerLicenseDataLabel().setText("CPU Limit:");
				else if( str.equalsIgnoreCase("CPU MHZ Limit") )
					mediator.getServerLicenseDataLabel().setText("CPU MHZ Limit:");
				else {
					mediator.getServerLicenseDataLabel().setText("Other String Value:");
					mediator.getUserLicenseDataLabel().setText("Other String Value:");
					mediator.getServerLicenseDataLabel().setText("Other Numeric Limit:");
				}
			}
		}
	}
	
	/**
	 * Reached only when this object is used as a generic Action; the work is done by the named
	 * methods below, so this path always reports an unimplemented action.
	 */
	public void actionPerformed(ActionEvent ae) {
		EZLicenseManager.displaySystemError((JComponent) ae.getSource(), new Throwable(), "unimplemented LicenseAction action");
	}

	/**
	 * Validates the main form, then generates keyCountField keys in one loop. Each success is
	 * stored in the key database and appended to the active-keys table, and at the end the new
	 * rows can be published to one file.
	 */
	public void generate(ActionEvent ae) {

		// Each entry point begins with this installation check and returns silently when it fails.
		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		JTextComponent   customerField = mediator.getCustomerField();
		JTextComponent   productField  = mediator.getProductField();
		JTextComponent   durationField = mediator.getDurationField();
		JTextComponent  usageQuotaField = mediator.getUsageQuotaField();
		JTextComponent   keyCountField = mediator.getKeyCountField();

		String opt = null;
		EZCustomer c = null;
		try {
			opt = customerField.getText().trim();
			// The customer must be non-blank and present in the customer table; lookup exceptions
			// are shown and abort generation.
			if(opt.length()==0 || (c = new EZCustomerDB().findRow(opt))==null ) {
				JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"Customer name has not been properly specified.  Please first\n" +
					"specify a valid customer name before attempting to generate keys.",
					"Invalid Customer Name Specification",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}

		opt = null;
		EZProduct p = null;
		try {
			opt = productField.getText().trim();
			// The product record p is kept because it supplies both the application password and
			// the option definitions used to validate the options table.
			if(opt.length()==0 || (p = new EZProductDB().findRow(opt))==null ) {
				JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"Product name has not been properly specified.  Please first specify a valid \n" +
					"product name and set its options before attempting to generate keys.",
					"Invalid Product Name Specification",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}

		// A blank password becomes null, so generateKey receives either a real password or null,
		// never an empty string.
		String appPwd = p.getAppPwd();
		if( appPwd!=null && (appPwd=appPwd.trim()).equals("") )
			appPwd = null;

		// first, if any of the modes have been selected,
		// validate the parameters

		String lics = mediator.getHostNameField().getText();
		// The user/host field is required in every model; in the server model its text becomes the
		// per-key name further down.
		if( lics!=null )
			lics = lics.trim();
		if(lics==null || lics.equals("")	) {
			JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"User / host name has not been specified.",
					"Missing User / Host Name Specification",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Duration and quota are checked only when their mode toggle is on; a field whose
		// InputVerifier rejects it ends generation with no extra message here.
		if( mediator.getTimedLicenseModeToggle().isSelected() ) {
			opt = durationField.getText();
			if( opt!=null )
				opt = opt.trim();
			if(opt==null || opt.equals("")	) {
				JOptionPane.showMessageDialog(
						(JComponent) ae.getSource(),
						"Duration has not been specified for time-limited license.",
						"Missing Expiration Duration Specification",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( !durationField.getInputVerifier().verify(durationField) )
				return;
		}

		if( mediator.getMeteredLicenseModeToggle().isSelected() ) {
			opt =usageQuotaField.getText();
			if( opt!=null )
				opt = opt.trim();
			if(opt==null || opt.equals("")	) {
				JOptionPane.showMessageDialog(
						(JComponent) ae.getSource(),
						"Quota limit has not been specified for metered license.",
						"Missing Quota Limit Specification",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( !usageQuotaField.getInputVerifier().verify(usageQuotaField) )
				return;
		}

		// The key count is always required, whatever modes are selected.
		if( keyCountField.getText().trim().equals("") ) {
			JOptionPane.showMessageDialog((JComponent) ae.getSource(), "Number of keys has not been specified.",
					"Missing Key Count Specification", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if( !keyCountField.getInputVerifier().verify(keyCountField) )
			return;

		EzLicenseFullInfo newInfo = new EzLicenseFullInfo();

		// A model item whose key is "user" selects model code 1; anything else is the server
		// model, code 2, which only edition 2 may generate.
		PropertyMap map = (PropertyMap) mediator.getLicenseModelChooser().getSelectedItem();
		String the_title = map.getTitle();
		boolean userLicenseModel = map.getKey().equalsIgnoreCase("user");
		PropertyMap map2 = null;
		JComboBox chooser = null;
		String licData = null;
		String aux = null;
		if( userLicenseModel ) {
			newInfo.setLicenseModelCode(1);
			chooser = mediator.getUserLicenseTypeChooser();
			licData = mediator.getUserLicenseData();
			// In the user model the numeric usage value comes from the network user-limit field,
			// which itemStateChanged shows only for the network-server type.
			aux = mediator.getNetworkUserLimitDataField().getText();
			if( aux!=null )
				aux = aux.trim();
		} else {
			// first chck Pro status
			try {
				int ires = VendorLicense.getConfig().getEdition();
				if( ires!=2 ) {
					JOptionPane.showMessageDialog(
						  mediator.getGenerateButton(),
						  "Server licensing is only available with the Professional Edition",
						  "Unlicensed Operation",
						  JOptionPane.ERROR_MESSAGE);
					  return;
				}
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			chooser = mediator.getServerLicenseTypeChooser();
			licData = mediator.getServerLicenseData();
			// In the server model the server license data doubles as the usage limit, so a value
			// of "25" becomes setUsageValue(25).
			aux = licData;
			newInfo.setLicenseModelCode(2);
		}
		// A non-numeric value is reported as a system error and stops generation before any key is
		// created.
		if( aux!=null ) {
			long iaux;
			try {
				iaux = Long.parseLong(aux);
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			newInfo.setUsageValue(iaux);
		}

		// The chooser item's key selects the type code; for example, model 2 with key "namedUser"
		// gives type code 4 through getLicenseTypeCode.
		map2 = (PropertyMap) chooser.getSelectedItem();
		opt = map2.getTitle();
		opt = map2.getKey();
		newInfo.setLicenseTypeCode(getLicenseTypeCode(newInfo.getLicenseModelCode(), opt));
		// labelTitle is the prompt shown in the per-key input dialog; the server model replaces it
		// with "Host Name:" below.
		String labelTitle = (String)map2.getClientProperty("labelTitle");
		if( mediator.getTimedLicenseModeToggle().isSelected() ) {
			Date exp_date = new Date();
			int daysUntilExpiry;
			try {
				// The expiry is now plus days times 86,400,000 ms; the long cast matters because
				// 30 days is 2,592,000,000 ms, which is past the int maximum of 2,147,483,647.
				daysUntilExpiry = Integer.parseInt(durationField.getText().trim());
				exp_date.setTime(
					exp_date.getTime() + (long) daysUntilExpiry*24*3600*1000);
				newInfo.setExpirationDate(exp_date);
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
		}

		if( mediator.getMeteredLicenseModeToggle().isSelected() ) {
			int iaux;
			try {
				iaux = Integer.parseInt(usageQuotaField.getText().trim());
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			newInfo.setQuotaValue(iaux);
		}

		// check optional options table
		StringBuffer sb = new StringBuffer();
		// Checked rows are joined as name=value pairs separated by ';'. For example, checked rows
		// seats/5 and tier/gold give "seats=5;tier=gold". Column 0 must hold a Boolean, and a row
		// with a bad value stops generation.
		boolean first = true;
		JTable optionsTable = mediator.getOptionsTable();
		for(int i=0, count=optionsTable.getRowCount(); i<count; i++) {
			if( ((Boolean)optionsTable.getValueAt(i, 0)).booleanValue() ) {
				if( !isValidOptionValue(p, (String)optionsTable.getValueAt(i, 1), (String)optionsTable.getValueAt(i, 2)) ) {
					JOptionPane.showMessageDialog(
							(JComponent) ae.getSource(),
							"Invalid value specified for option '"+optionsTable.getValueAt(i, 1) + "'",
						    "Data Entry Error",
						    JOptionPane.ERROR_MESSAGE);
						return;
				}
				if( first )
					first = false;
				else
					sb.append(';');
				sb.append(optionsTable.getValueAt(i, 1)).append('=').append(optionsTable.getValueAt(i, 2));
			}
		}
		newInfo.setOptions(sb.toString());
		// For user-model type 3 ("floating") the custom fields are overwritten before they are
		// read below, so any text the user entered there is replaced by the service setting and
		// the fixed cookie.
		if( newInfo.getLicenseModelCode()==1 &&
		    newInfo.getLicenseTypeCode()==3 ) {
			mediator.getCustomKeyDataField().setText("service="+mediator.getNetworkServiceData());
			mediator.getCustomCookieField().setText("license-server=none");
		}

		newInfo.setCustomKey(mediator.getCustomKeyDataField().getText().trim());
		newInfo.setCustomCookie(mediator.getCustomCookieField().getText().trim());

		// check if feature is allowed with current edition
		try {
			// Outside edition 2, any non-empty custom key or cookie blocks generation, including
			// the values set just above for floating keys.
			if( VendorLicense.getConfig().getEdition()!=2 ) {
				if( !newInfo.getCustomKey().equals("") || 
					!newInfo.getCustomCookie().equals("") ) {
					JOptionPane.showMessageDialog(
						  mediator.getGenerateButton(),
						  "Customization is only available with the Professional Edition",
						  "Unlicensed Operation",
						  JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}
		newInfo.setEndCustomerCompanyName(customerField.getText().trim());
		newInfo.setProductName(productField.getText().trim());
		// The bitmap combines 1 for timed, 2 for metered, 4 for options, 8 for custom key and 0x10
		// for cookie; timed plus options gives 5.
		newInfo.setLicenseModeBitmap(computeModeBitmap(newInfo.getOptions()));

		// This parse sits outside any try, so the key-count verifier above is the only thing
		// guarding it.
		int key_count = Integer.parseInt(keyCountField.getText().trim());
		// When the auto-generate toggle is on, keys take generated names without a prompt for each
		// one.
		boolean suppressDialogs = mediator.getAutoGenerateKeysToggle().isSelected();
		boolean autoPublishKeys = mediator.getAutoPublishKeysToggle().isSelected();
		newInfo.setEnforce(mediator.getEnforceToggle().isSelected());


		// User-model keys are named from the user license data; server-model keys are named from
		// the host-name field.
		String localUserLicenseData = null;
		if( userLicenseModel ) {
			localUserLicenseData = licData;
		} else {
			localUserLicenseData = lics;
			labelTitle = "Host Name:";
		}

		EZLicenseKeyDB db = new EZLicenseKeyDB();
		try {
			// A single key is never prompted for, even when the auto-generate toggle is off.
			if(key_count==1)
				suppressDialogs = true;
			int publishCount = 0;
			// Slot i-1 holds the table row of the key from iteration i. The loop stops at the
			// first failure or user stop, so the successful keys fill exactly the first
			// publishCount slots.
			int[] newRowIndices = new int[key_count];

			opt = newInfo.getOptions();
			// Options, custom key and cookie are captured once and set again on every iteration,
			// so each key starts from the same values as the first.
			final String custom_key         = newInfo.getCustomKey();
			final String custom_cookie      = newInfo.getCustomCookie();

			for(int i=1; i<=key_count; i++) {

				if( EZLicenseManager.chkDebug(7) )
					System.out.println("LicenseAction: in Generate Key loop, iteration #"+i+", license mode bitmap is: "+newInfo.getLicenseModeBitmap());

				// With several keys the base name gets the iteration number appended; "host" with
				// 3 keys gives host1, host2 and host3.
				String orig_lics = localUserLicenseData;
				if( key_count>1 )
					orig_lics = orig_lics+String.valueOf(i);
				if (!suppressDialogs) {
					JButton b = mediator.getGenerateButton();
					lics = (String) JOptionPane.showInputDialog(
							b,
							"Accept " + labelTitle,
							"License Parameter",
							JOptionPane.QUESTION_MESSAGE,
							null,
							null,
							orig_lics);

					// dialog cancelled: stop, or ask again for the same key
					if( (lics == null) ) {
						// Answering No decrements i before continue, so the loop's own increment
						// brings the same key number back to the prompt.
						if( JOptionPane.showConfirmDialog(
								b,
								"Are you sure you want to stop generating more license keys?",
								"Please Confirm",
								JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION )
							break;
						else {
							i--;
							continue;
						}
					}
				}
				else
					lics = orig_lics;
				Date currDate=null;
				// The creation date and timestamp come from the same Date, so the two always agree
				// for a key.
				newInfo.setUserHostNetName( lics );
				newInfo.setCreationDate(currDate=new Date());
				newInfo.setCreationTimestamp(currDate.getTime());
				newInfo.setCreatorUsername(VendorLicense.getConfig().getUserName());

				newInfo.setOptions(opt);

				newInfo.setCustomKey(custom_key);
				newInfo.setCustomCookie(custom_cookie);
				// On success the key is stored and shown; on failure generateKey has already shown
				// its message, and the loop stops.
				if( generateKey(newInfo, appPwd) ) {
					publishCount++;
					VendorLicense.invalidate();
					EZLicenseKey newKey = toLicenseKey(newInfo);
					db.insertRow(newKey, false);
					// add new record to visible table
					JTable table = mediator.getActiveKeysTable();
					// The row index is read before addData, so it is the index the new key gets at
					// the end of the model.
					final ActiveKeysTableModel tableModel = (ActiveKeysTableModel)table.getModel();
					final int rowOffset = tableModel.getRowCount();
					newRowIndices[i-1] = rowOffset;
					tableModel.addData(newKey);
					// The toggle flag is true, so each new row is added to the selection instead
					// of replacing it, and all keys of the batch end up selected.
					mediator.getActiveKeysTable().changeSelection(rowOffset, -1, true, false);
					// update record count
					int recordCount = table.getRowCount();
					mediator.getRecordCountField().setText(String.valueOf(recordCount));
				}
				else
					// stop at the first key that could not be generated
					break;
			}

			((VendorLicenseAction)((JComponent) ae.getSource()).getClientProperty("vmediator")).refreshDisplayData();
			// The "vmediator" client property of the source must hold a VendorLicenseAction; it is
			// refreshed after the loop even when no key was generated.
			JComponent src = (JComponent) ae.getSource();

			if( autoPublishKeys && publishCount>0 ) {
				// only the rows of the keys actually generated
				int[] publishRows = new int[publishCount];
				// Only the first publishCount indices are copied, so publish works on the
				// generated rows and not on the current table selection.
				System.arraycopy(newRowIndices, 0, publishRows, 0, publishCount);
				JFileChooser fc = (JFileChooser)Resource.getCore(PUBLISHKEYS_XIT);
				publish(src, fc, mediator.getActiveKeysTable(), publishRows);
			}
		} catch(Exception ex) {
			// Rollback and restoring auto-commit are best-effort, and their own failures are
			// ignored; duplicate-key exceptions are not shown as system errors.
			try {
				db.getDbm().rollback();
			} catch(Exception ex2) { }
			if( !(ex instanceof EZDBDuplicateKeyException) )
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
		} finally {
			try {
				db.getDbm().setAutoCommit(true);
			} catch(Exception ex) { }
		}
	}	
	
	/**
	 * Produces a clone, or with chaining enabled a chained key, of the key shown in a key-details
	 * dialog. The KeyDetailsMediator comes from the source's "mediator" client property. The new
	 * key is stored, added to that dialog's table, and offered for publishing straight away.
	 */
	public void cloneKey(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		EZCustomer c = null;
		KeyDetailsMediator med;
		EzLicenseFullInfo prevInfo;
		JTextComponent customerField;

		try {
			// Cloning needs a key version of at least 25; on an older installation only a message
			// is shown.
			int keyVersion = EzLicenseFullInfo.getEzlmKeyVersion();
			boolean clonableKeys = keyVersion>=25;
			if( !clonableKeys ) {
				if( EZLicenseManager.chkDebug(5) )
					System.out.println("*** cloneKey: can't clone due to ezlm key version at "+
						keyVersion+
						"(need vsn >= "+
						25+")");
				JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"License cloning functionality is only available with EasyLicenser installations based on EasyLicenser keys version " + "2.5" + " and above",
					"EasyLicenser key version " + "2.5" + "+ required",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The previous key's full info supplies the product, password, model and type, so none
			// of these can be changed while cloning.
			med = (KeyDetailsMediator)((JComponent) ae.getSource()).getClientProperty("mediator");
			prevInfo = med.getPrevLicenseInfo();
			customerField = med.getCustomerField();
			String opt = customerField.getText().trim();
			if(opt.length()==0 ) {
				JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"Customer name has not been properly specified.  Please first\n" +
					"specify a valid customer name before attempting to generate keys.",
					"Invalid Customer Name Specification",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Unlike generate, an unknown customer does not block cloning; the user may confirm
			// and go ahead with the name as typed.
			c = new EZCustomerDB().findRow(opt);
			if( c==null ) {
				String msg = "Customer name '"+opt+"' cannot be found in customer database.\n"+
				             "Clone the license key anyway?";
				if( JOptionPane.showConfirmDialog(
					(JComponent) ae.getSource(),
					msg,
					"Can't find customer name",
					JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
					return;
				}
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}

		JTextComponent   durationField = med.getDurationField();
		JTextComponent  usageQuotaField = med.getUsageQuotaField();
		EZProduct p = null;
		boolean doChaining = med.getEnableChainingToggle().isSelected();
		String opt;
		try {
			opt = prevInfo.getProductName();
			if(opt.length()==0 || (p = new EZProductDB().findRow(opt))==null ) {
				JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"Product name has not been properly specified.  Please first specify a valid \n" +
					"product name and set its options before attempting to generate keys.",
					"Invalid Product Name Specification",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}

		// The application password comes from the previous key, not from the product record as it
		// does in generate.
		String appPwd = prevInfo.getAppPwd();

		// first, if any of the modes have been selected,
		// validate the parameters

		String lics = med.getLicenseDataField().getText();
		if( lics!=null )
			lics = lics.trim();
		if(lics==null || lics.equals("")	) {
			JOptionPane.showMessageDialog(
					(JComponent) ae.getSource(),
					"User / host name has not been specified.",
					"Missing User / Host Name Specification",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		opt = null;
		// Here the duration field holds an absolute expiry date rather than a day count, which is
		// why its message names a date.
		if( med.getTimedLicenseModeToggle().isSelected() ) {
			opt = durationField.getText();
			if( opt!=null )
				opt = opt.trim();
			if(opt==null || opt.equals("")	) {
				JOptionPane.showMessageDialog(
						(JComponent) ae.getSource(),
						"Expiration date has not been specified for time-limited license.",
						"Missing Expiration Date Specification",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( !durationField.getInputVerifier().verify(durationField) )
				return;
		}
		opt = null;
		if( med.getMeteredLicenseModeToggle().isSelected() ) {
			opt =usageQuotaField.getText();
			if( opt!=null )
				opt = opt.trim();
			if(opt==null || opt.equals("")	) {
				JOptionPane.showMessageDialog(
						(JComponent) ae.getSource(),
						"Quota limit has not been specified for metered license.",
						"Missing Quota Limit Specification",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( !usageQuotaField.getInputVerifier().verify(usageQuotaField) )
				return;
		}

		EzLicenseFullInfo newInfo = new EzLicenseFullInfo();

		boolean userLicenseModel = prevInfo.getLicenseModelCode()==1;
		// -1 means no user limit was entered; in that case setUsageValue is never called on the
		// new info.
		long usageLimit = -1;
		opt = med.getUserLimitDataField().getText();
		if( opt!=null )
			opt = opt.trim();
		newInfo.setLicenseModelCode(prevInfo.getLicenseModelCode());
		newInfo.setLicenseTypeCode(prevInfo.getLicenseTypeCode());
		if( opt!=null && !opt.equals("") ) {
			try {
				usageLimit = Long.parseLong(opt);
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			// A chained key carries only the increase: with an old limit of 10 and a new one of 25
			// the usage value is 15, and a new limit of 5 is rejected.
			if( doChaining && usageLimit<prevInfo.getUsageValue() ) {
				JOptionPane.showMessageDialog(
						(JComponent) ae.getSource(),
						"New user limit for chained key cannot be below old user limit.",
						"Invalid User Limit For Chained Key",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			newInfo.setUsageValue(doChaining ? usageLimit - prevInfo.getUsageValue() : usageLimit);
		}

		if( med.getTimedLicenseModeToggle().isSelected() ) {
			Date exp_date = null;
			try {
				// The text is parsed in yyyy-MM-dd form as midnight local time; DateFormat.parse
				// reads only a leading match, so extra trailing text is ignored.
				exp_date =
					new SimpleDateFormat("yyyy-MM-dd").parse(durationField.getText().trim());
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			newInfo.setExpirationDate(exp_date);
		}

		if( med.getMeteredLicenseModeToggle().isSelected() ) {
			int iaux;
			try {
				iaux = Integer.parseInt(usageQuotaField.getText().trim());
			} catch(Exception ex) {
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
				return;
			}
			newInfo.setQuotaValue(iaux);
		}

		// check optional options table
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		JTable optionsTable = med.getOptionsTable();
		for(int i=0, count=optionsTable.getRowCount(); i<count; i++) {
			if( ((Boolean)optionsTable.getValueAt(i, 0)).booleanValue() ) {
				if( !isValidOptionValue(p, (String)optionsTable.getValueAt(i, 1), (String)optionsTable.getValueAt(i, 2)) ) {
					JOptionPane.showMessageDialog(
							(JComponent) ae.getSource(),
							"Invalid value specified for option '"+optionsTable.getValueAt(i, 1) + "'",
						    "Data Entry Error",
						    JOptionPane.ERROR_MESSAGE);
						return;
				}
				if( first )
					first = false;
				else
					sb.append(';');
				sb.append(optionsTable.getValueAt(i, 1)).append('=').append(optionsTable.getValueAt(i, 2));
			}
		}
		newInfo.setOptions(sb.toString());
		// For user-model type 3 the service field and the fixed cookie take the place of the
		// custom fields.
		boolean npre = newInfo.getLicenseModelCode()==1 &&
		    newInfo.getLicenseTypeCode()==3;
		if( npre ) {
			newInfo.setCustomKey("service="+med.getServiceDataField().getText().trim());
			newInfo.setCustomCookie("license-server=none");
		} else {
			newInfo.setCustomKey(med.getCustomKeyDataField().getText().trim());
			newInfo.setCustomCookie(med.getCustomCookieField().getText().trim());
		}

		newInfo.setEndCustomerCompanyName(customerField.getText().trim());
		newInfo.setProductName(prevInfo.getProductName());
		// This overload reads the mode toggles and custom fields from the details dialog instead
		// of the main form.
		newInfo.setLicenseModeBitmap(computeModeBitmap(med, newInfo.getOptions()));

		newInfo.setEnforce(med.getEnforceToggle().isSelected());

		EZLicenseKeyDB db = new EZLicenseKeyDB();
		try {
			Date currDate=null;
			newInfo.setUserHostNetName( lics );
			newInfo.setCreationDate(currDate=new Date());
			newInfo.setCreationTimestamp(currDate.getTime());
			newInfo.setCreatorUsername(VendorLicense.getConfig().getUserName());
			// The previous key text is the base that generateChainedKey extends when chaining is
			// on.
			newInfo.setLicenseKey(prevInfo.getLicenseKey());
			if( EZLicenseManager.chkDebug(11) )
				System.out.println("cloneKey: about to generate key.  doChaining="+doChaining+", appPwd="+(appPwd!=null ? "<set>" : "<none>"));
			EzLicenseFullInfo outputInfo = null;
			// The returned info may be a different object from newInfo after chaining, so only
			// outputInfo is stored and published.
			if( (outputInfo = generateKey(med.getCloneKeyButton(),newInfo, appPwd, doChaining))!=null ) {
				// Marks the dialog as having no unsaved edits once the key exists.
				med.setAnyChanges(false);
				if( EZLicenseManager.chkDebug(11) )
					System.out.println("cloneKey: generated key.  About to publish:");
				VendorLicense.invalidate();
				EZLicenseKey newKey = toLicenseKey(outputInfo);
				db.insertRow(newKey, false);
				// add new record to visible table
				JTable table = med.getActiveTable();
				final ActiveKeysTableModel tableModel = (ActiveKeysTableModel)table.getModel();
				final int rowOffset = tableModel.getRowCount();
				tableModel.addData(newKey);
				table.changeSelection(rowOffset, -1, true, false);
				// update record count
				int recordCount = table.getRowCount();
				med.getRecordCountField().setText(String.valueOf(recordCount));
				((VendorLicenseAction)((JComponent) ae.getSource()).getClientProperty("vmediator")).refreshDisplayData();
				JComponent src = (JComponent) ae.getSource();
				JFileChooser fc = (JFileChooser)Resource.getCore(PUBLISHKEYS_XIT);
				// Publishing is offered at once for just this key and its new row.
				publishOne(src, fc, outputInfo.getLicenseKey(), table, rowOffset);
			}
		} catch(Exception ex) {
			// Unlike generate and delete, no rollback is attempted here.
			if( !(ex instanceof EZDBDuplicateKeyException) )
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
		}
	}	

	/**
	 * The file chooser's resource path comes from the source's "dialogURI" Hyperlink. The rows
	 * published are the current table selection, since null is passed as the row list.
	 */
	public void publish(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		Hyperlink xit = null;
		JComponent src = (JComponent)ae.getSource();
		JFileChooser fc = null;
		JTable activeKeys = null;
		try {
			xit = (Hyperlink)src.getClientProperty("dialogURI");
			String path = xit.getURL();
			fc = (JFileChooser)Resource.getCore(path);
			if( mediator==null ) {
				FilterKeysMediator med = (FilterKeysMediator)src.getClientProperty("mediator");
				if( med==null ) {
					throw new Exception("mediator is null!");
				}
				activeKeys = med.getActiveKeysTable();
			} else {
				activeKeys = mediator.getActiveKeysTable();
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			return;
		}

		// Called only after the chooser and table were found; any lookup failure above has already
		// returned.
		publish(src, fc, activeKeys, null);
	}	

	/**
	 * Deletes the selected keys from the database in one transaction and removes them from the
	 * table, then updates the record count and disables the key action buttons.
	 */
	public void delete(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		FilterKeysMediator med = null;
		JTable activeKeys = null;
		JComponent src = (JComponent)ae.getSource();
		try {
			if( mediator==null ) {
				med = (FilterKeysMediator)src.getClientProperty("mediator");
				if( med==null ) {
					throw new Exception("mediator is null!");
				}
				activeKeys = med.getActiveKeysTable();
			} else {
				activeKeys = mediator.getActiveKeysTable();
			}
			ActiveKeysTableModel model = (ActiveKeysTableModel)activeKeys.getModel();
			int count = activeKeys.getSelectedRowCount();
			// Confirmation is asked only when something is selected; with nothing selected the
			// loop is skipped and an empty transaction is committed.
			if( count>0 ) {
				String msg = "key";
				if( count>1 )
					msg= msg+"s";
				if( JOptionPane.showConfirmDialog(
						src, "Are you sure you want to delete the selected "+
						     msg + "?",
						"Are You Sure?", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
					return;
			}
			EZLicenseKeyDB db = new EZLicenseKeyDB();
			try {
				db.getDbm().setAutoCommit(false);
				// The key id is read from model column 6 of the current view row.
				final int keyIdColumn = 6; // key id column
				int recordCount = activeKeys.getRowCount();
				int iterations = count;
				while( count>0 ) {
					// getSelectedRow returns the lowest selected row; removing it shifts the rest
					// up, so each pass handles the next selected key until count reaches zero.
					String keyID = (String) activeKeys.getValueAt(activeKeys.getSelectedRow(), keyIdColumn);
					try {
						db.deleteRow(keyID);
					} catch(Exception e) {
						// A failed database delete is reported but does not stop the loop, and the
						// row is still removed from the table.
						JOptionPane.showMessageDialog(
								src, "Error deleting key id: "+keyID+". Continuing with deletes.\n"+
								     "Error message: "+e.getMessage(), "Delete Error",
								JOptionPane.ERROR_MESSAGE);
					}
					model.removeRow(activeKeys.getSelectedRow());
					count--;
				}
				db.getDbm().commit();
				// recordCount-iterations gives the new count; for example, 40 rows with 3 selected
				// leaves 37.
				if( med!=null ) {
					med.getRecordCountField().setText(String.valueOf(recordCount-iterations));
					med.disableActionButtons();
				} else {
					mediator.getRecordCountField().setText(String.valueOf(recordCount-iterations));
					mediator.disableKeyActionButtons();
				}
			} catch(Exception ex) {
				try {
					db.getDbm().rollback();
				} catch(Exception ex2) { }
				EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
			} finally {
				try {
					db.getDbm().setAutoCommit(true);
				} catch(Exception ex) { }
			}
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
		}
	}

	/**
	 * Removes the selected rows from the table model only; the database is not touched.
	 */
	public void clear(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		JComponent src = (JComponent)ae.getSource();
		JTable activeKeys = null;
		try {
			activeKeys = mediator.getActiveKeysTable();
			ActiveKeysTableModel model = (ActiveKeysTableModel)activeKeys.getModel();
			int recordCount = activeKeys.getRowCount();
			int count = activeKeys.getSelectedRowCount();
			// The new count is worked out before removal, because getSelectedRowCount changes as
			// rows are removed.
			int new_count = recordCount-count;
			while( count>0 ) {
				model.removeRow(activeKeys.getSelectedRow());
				count--;
			}
			mediator.getRecordCountField().setText(String.valueOf(new_count));
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) ae.getSource(), ex, null);
		}
	}

	/**
	 * Same as export except that the mediator is looked up under the "wamediator" client property.
	 */
	public void exportWa(ActionEvent ae)
	{
		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		UIImportExport.exportRecords(new Boolean (false), ae, new KeyImpExpImpl(), "wamediator"
				, "unpublished-key");
	}

	
	public void export(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		UIImportExport.exportRecords(new Boolean (false), ae, new KeyImpExpImpl(), "mediator"
				, "unpublished-key");
	}

	/**
	 * Import is delegated to UIImportExport with a fresh KeyImpExpImpl, like the two export
	 * methods above.
	 */
	public void importKeys(ActionEvent ae) {

		if(!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;

		UIImportExport.importRecords(null, ae, new KeyImpExpImpl(), "expired or unpublished");
	}
	
	/**
	 * Writes each selected, still unpublished key to the chosen file and marks it published in the
	 * database and in the table. With selected null, the table's current selection is used;
	 * cancelling the save dialog does nothing.
	 */
	public void publish(JComponent source, JFileChooser fc,
		JTable activeKeys, int[] selected) {
		EZLicenseKeyDB db = null;
		ImpExpManager impexpmgr = null;
		try {
			if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fc.getSelectedFile();
				if(selectedFile!=null ) {

					int fileFormat;
					fileFormat =
						ImpExpManager.getFileFormat(
							selectedFile.getAbsolutePath());
					// Format 0 means the file extension is not one that ImpExpManager recognises,
					// and nothing is written.
					if (fileFormat == 0) {
						JOptionPane.showMessageDialog(
							fc,
							"Invalid file name extension.  Valid extensions are csv, "
								+ "tab, txt and xml.",
							"Export Error",
							JOptionPane.ERROR_MESSAGE);
						return;
					}

					ActiveKeysTableModel model = (ActiveKeysTableModel)activeKeys.getModel();

					if( selected==null )
						selected = activeKeys.getSelectedRows();

					// Model column 7 holds the full key text, which is parsed again to rebuild the
					// record.
					final int KEYCOL      = 7;

					impexpmgr = new ImpExpManager(new KeyImpExpImpl(), new Boolean(true),
						selectedFile.getAbsolutePath(), true, fileFormat);
					db = new EZLicenseKeyDB();
					db.getDbm().setAutoCommit(false);
					int publishedCount = 0;
					for(int i=0; i<selected.length; i++) {
						// column 3 holds the published flag; skip keys already published
						if( !Boolean.valueOf((String)activeKeys.getValueAt(selected[i], 3)).booleanValue() ) {
							// The key info is rebuilt from the key text itself, so the creator
							// name comes from inside the key rather than from the table.
							EzLicenseFullInfo lickey = new EzLicenseFullInfo();
							lickey.parseLicenseKey((String)activeKeys.getValueAt(selected[i], KEYCOL),
															 "VtO7Q8WqR9Oj");
							// onPublishing true leaves creator and published unset; the record is
							// written to the file before these two are set, and the database
							// update then carries both.
							EZLicenseKey clone = toLicenseKey(lickey, true);

							impexpmgr.writeOutputRecord(clone);
							clone.setCreator(lickey.getCreatorUsername());
							clone.setPublished(true);
							db.updateRow(clone);
							activeKeys.setValueAt("true", selected[i], 3);
							activeKeys.changeSelection(selected[i], -1, true, false);
							publishedCount++;
						}
					}
					// The database commit comes before the file commit; an exception before either
					// rolls back both, and the success summary is shown only after both.
					db.getDbm().commit();
					impexpmgr.commit();
					// The count picks the wording: 1 gives "1 record was", 3 gives "3 records
					// were".
					JOptionPane.showMessageDialog(
						  source,
						  String.valueOf(publishedCount)+
						  (publishedCount==1 ? " record was" : " records were") +
						  " successfully published.",
						  "Publish Summary",
						  JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch(Exception ex) {
			if( db!=null )
				try {
					db.getDbm().rollback();
				} catch(Exception ex2) { }
			if( impexpmgr!=null )
				try {
					impexpmgr.rollback();
				} catch(Exception ex2) { }
			// A FileNotFoundException is shown as a file-access message; every other failure goes
			// to the system error display.
			if( ex instanceof FileNotFoundException )
				JOptionPane.showMessageDialog(
					fc,
					"There seems to be an access violation on the \n" +
					"published target file.  Please check to see if\n" +
					"you already have the file open in another program.",
					"File Access Error",
					JOptionPane.ERROR_MESSAGE);
			else
				EZLicenseManager.displaySystemError(fc, ex, null);
		}
	}
	
	/**
	 * Single-key form of publish, used after cloning: the key text is passed in, and the given row
	 * is marked published once both commits succeed.
	 */
	public void publishOne(
		JComponent source, JFileChooser fc,
		String freshKey,
		JTable activeKeys, int row) {
		EZLicenseKeyDB db = null;
		ImpExpManager impexpmgr = null;
		try {
			if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fc.getSelectedFile();
				if(selectedFile!=null ) {

					int fileFormat;
					fileFormat =
						ImpExpManager.getFileFormat(
							selectedFile.getAbsolutePath());
					if (fileFormat == 0) {
						JOptionPane.showMessageDialog(
							fc,
							"Invalid file name extension.  Valid extensions are csv, "
								+ "tab, txt and xml.",
							"Export Error",
							JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Export opens with the same settings as in publish, so both methods produce
					// the same file layout.
					impexpmgr = new ImpExpManager(new KeyImpExpImpl(), new Boolean(true),
						selectedFile.getAbsolutePath(), true, fileFormat);
					db = new EZLicenseKeyDB();
					db.getDbm().setAutoCommit(false);
					EzLicenseFullInfo lickey = new EzLicenseFullInfo();
					lickey.parseLicenseKey(freshKey, "VtO7Q8WqR9Oj");
					EZLicenseKey clone = toLicenseKey(lickey, true);

					impexpmgr.writeOutputRecord(clone);
					clone.setCreator(lickey.getCreatorUsername());
					clone.setPublished(true);
					db.updateRow(clone);
					db.getDbm().commit();
					impexpmgr.commit();
					// Column 3 is the published flag, stored as the string "true" like the values
					// publish reads.
					activeKeys.setValueAt("true", row, 3);
					activeKeys.changeSelection(row, -1, true, false);
					JOptionPane.showMessageDialog(
						  source,
						  "The record was successfully published.",
						  "Publish Status",
						  JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch(Exception ex) {
			if( db!=null )
				try {
					db.getDbm().rollback();
				} catch(Exception ex2) { }
			if( impexpmgr!=null )
				try {
					impexpmgr.rollback();
				} catch(Exception ex2) { }
			if( ex instanceof FileNotFoundException )
				JOptionPane.showMessageDialog(
					fc,
					"There seems to be an access violation on the \n" +
					"published target file.  Please check to see if\n" +
					"you already have the file open in another program.",
					"File Access Error",
					JOptionPane.ERROR_MESSAGE);
			else
				EZLicenseManager.displaySystemError(fc, ex, null);
		}
	}

	/**
	 * Unchained generation with the main form's generate button as the dialog parent; it returns
	 * only whether a key was produced.
	 */
	private boolean generateKey(	EzLicenseFullInfo newInfo, String appPwd)
	throws Exception
	{
		return generateKey(	mediator.getGenerateButton(), newInfo, appPwd, false)!=null;
	}

	/**
	 * Returns the info holding the new key, or null after telling the user why it failed. A
	 * chained key is built from newInfo's current key text as a new object; an unchained key is
	 * generated into newInfo itself. Only EzLicExceptionBase is caught here, and other exceptions
	 * reach the caller's catch.
	 */
	private EzLicenseFullInfo generateKey(	JButton b, EzLicenseFullInfo newInfo, String appPwd, boolean doChain)
	throws Exception
	{
		boolean expired=false;
		boolean exceedLimits=false;

		boolean retflag=false;
        String errStr = null;
		try {

            if( doChain ) {
				// The options string is split on ';' into the name=value pairs built by the
				// callers.
				newInfo = EzLicenseFullInfo.generateChainedKey(
						   	newInfo.getLicenseKey(),
						   	VendorLicense.getConfig().getUserName(),
						   	newInfo.getProductName(),
						   	appPwd,
						   	newInfo.getUsageValue(),
						   	true,
						   	newInfo.getExpirationDate(),
						   	true,
						   	newInfo.getQuotaValue(),
						   	newInfo.getOptions().split(";"));
            } else {
			    newInfo.generateKey(
						   	VendorLicense.getConfig().getUserName(),
						   	"ckHlf0fjai==",
						   	null,
						   false,
						   appPwd);
			}

            retflag=true;

        } catch(EzLicExceptionBase ex) {
            errStr = ex.getMessage();
            if( ex instanceof EzLicExceptionExpired )
            	expired = true;
            else if( ex instanceof EzLicExceptionExceededLimits )
            	exceedLimits = true;
        }

        // The message is built from the exception text plus the vendor's support contact
        // information.
        if( !retflag ) {
            StringBuffer sb = new StringBuffer();
            sb.append ("Error generating key:\n");
            sb.append(errStr).append(".\n");
            sb.append(VendorLicense.getSupportContactInfo());

            // Expired or exceeded-limit errors are handled differently: they offer the vendor
            // alert instead of a plain error dialog.
            if( !expired && !exceedLimits ) {
				JOptionPane.showMessageDialog(
					  b,
					  sb.toString(),
					  "Error generating key",
					  JOptionPane.ERROR_MESSAGE);
            } else {
				String title = VendorLicense.getAlertTitle();
				String msg = VendorLicense.getAlertMsg();
				if( JOptionPane.showConfirmDialog(
					null,
					msg,
					title,
					JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
					// After the modal about dialog closes, generation is retried only if the
					// vendor configuration now reports a positive quota balance; the retry may
					// prompt again in the same way.
					JDialog about =
						(JDialog)Resource.getCore("xit/about.xit");
					about.setModal(true);
					about.show();
					if( VendorLicense.getConfig().getQuotaBalance()>0 ) {
						EzLicenseFullInfo newFullInfo =
							generateKey(b, newInfo, appPwd, doChain);
						return newFullInfo;
					}
				}
			}
        }
        // retflag is set only after generation returned without an exception.
        return retflag ? newInfo : null;
	}

	/**
	 * Bits follow the main form's mode toggles and custom fields: 1 timed, 2 metered, 4 options, 8
	 * custom key, 0x10 cookie; metered with a cookie gives 0x12.
	 */
	private int computeModeBitmap(String options) {
		int val = 0;
		if( mediator.getTimedLicenseModeToggle().isSelected() )
			val |= 1;
		if( mediator.getMeteredLicenseModeToggle().isSelected() )
			val |= 2;
		// Only a non-empty options string sets the options bit, so a table with no checked rows
		// leaves it clear.
		if( options!=null && options.length()>0 )
			val |= 4;
		if( mediator.getCustomKeyDataField().getText()!=null &&
			mediator.getCustomKeyDataField().getText().trim().length()>0 )
			val |= 8;
		if( mediator.getCustomCookieField().getText()!=null &&
			mediator.getCustomCookieField().getText().trim().length()>0 )
			val |= 0x10;
		return val;
	}

	/**
	 * Same bit layout as the overload above, read from the key-details dialog.
	 */
	private int computeModeBitmap(KeyDetailsMediator med, String options) {
		int val = 0;
		if( med.getTimedLicenseModeToggle().isSelected() )
			val |= 1;
		if( med.getMeteredLicenseModeToggle().isSelected() )
			val |= 2;
		if( options!=null && options.length()>0 )
			val |= 4;
		if( med.getCustomKeyDataField().getText()!=null &&
			med.getCustomKeyDataField().getText().trim().length()>0 )
			val |= 8;
		if( med.getCustomCookieField().getText()!=null &&
			med.getCustomCookieField().getText().trim().length()>0 )
			val |= 0x10;
		return val;
	}

	private EZLicenseKey toLicenseKey(EzLicenseFullInfo info) throws Exception {
		return toLicenseKey(info, false);
	}

	/**
	 * Copies the key data into a database record. A quota or usage of -1 and a null expiry are
	 * treated as unset and left out. With onPublishing false the creator is set and published is
	 * false; with true both are left to the caller.
	 */
	private EZLicenseKey toLicenseKey(EzLicenseFullInfo info, boolean onPublishing) throws Exception {
		EZLicenseKey key = new EZLicenseKey();
		key.setLicenseKey(info.getLicenseKey());
		key.setId(info.getId());
		key.setCreationDate(info.getCreationDate());
		key.setProduct(info.getProductName());
		key.setCustomer(info.getEndCustomerCompanyName());
		if(info.getExpirationDate()!=null)
			key.setExpirationDate(info.getExpirationDate());
		if(info.getQuotaValue()!=-1) {
			key.setQuota(info.getQuotaValue());
		}
		if(info.getUsageValue()!=-1)
			key.setUsage(info.getUsageValue());
		key.setLicenseModel(info.getLicenseModelCode());
		key.setLicenseType(info.getLicenseTypeCode());
		if(info.getOptions()!=null)
			key.setOptions(info.getOptions());
		if( !onPublishing ) {
			key.setCreator(info.getCreatorUsername());
			key.setPublished(false);
		}
		return key;
	}


	/**
	 * Maps a model code and chooser key to a type code. Model 1 uses user 1, machine 2, floating
	 * 3; model 2 uses concurrentUser 1, cpu 2, mhz 3, namedUser 4. Any other name or model gives
	 * 0.
	 */
	private static int getLicenseTypeCode(int licenseModelCode, String licenseTypeTitle) {
		int licenseTypeCode = 0;
		switch(licenseModelCode) {
			case 1:
				if( licenseTypeTitle.equalsIgnoreCase("user") )
					licenseTypeCode = 1;
				else if( licenseTypeTitle.equalsIgnoreCase("machine") )
					licenseTypeCode = 2;
				else if( licenseTypeTitle.equalsIgnoreCase("floating") )
					licenseTypeCode = 3;
				break;
			case 2:
				if( licenseTypeTitle.equalsIgnoreCase("concurrentUser") )
					licenseTypeCode = 1;
				else if( licenseTypeTitle.equalsIgnoreCase("namedUser") )
					licenseTypeCode = 4;
				else if( licenseTypeTitle.equalsIgnoreCase("cpu") )
					licenseTypeCode = 2;
				else if( licenseTypeTitle.equalsIgnoreCase("mhz") )
					licenseTypeCode = 3;
				break;
		}
		return licenseTypeCode;
	}

	/**
	 * Accepts a value only if it has no ';' and the option name matches one of the product's
	 * options, ignoring case.
	 */
	private boolean isValidOptionValue(EZProduct product, String optName, String optValue) {
		if( optValue.indexOf(';')>=0 ) {
			return false;
		}
		try {
			boolean found=false;
			EZProduct.OptionDataHolder o = null;
			// The loop stops on the first match, so o holds the matching definition when found is
			// true; a product with no options always returns false.
			for(Enumeration e=product.getOptionData().elements(); !found&&e.hasMoreElements(); ) {
				o = (EZProduct.OptionDataHolder)e.nextElement();
				found = optName.equalsIgnoreCase(o.getOptionName());
			}
			if( !found )
				return false;
			// a single allowed value means any value is accepted
			if( o.getOptionValue().indexOf(';')<0 )
				return true;
			// A definition with ';' lists the allowed values; with "basic;gold", "GOLD" is
			// accepted and "silver" is rejected.
			StringTokenizer st = new StringTokenizer(o.getOptionValue(), ";");
			boolean valid = false;
			while(!valid&&st.hasMoreTokens()) {
				if( st.nextToken().equalsIgnoreCase(optValue) )
					return true;
			}
			return false;
		} catch(Exception ex) {
			EZLicenseManager.displaySystemError((JComponent) null, ex, null);
		}
		return false;
	}	
}
