package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.VendorLicense;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Shows the vendor license data (edition, licensee, license units, dates) in the about dialog's
 * display field. The about view calls refreshDisplayData each time it is shown; key generation,
 * cloning and restore call it after they change the units or the configuration.
 */
public class VendorLicenseAction extends AbstractAction
{
	private JTextComponent displayField;

	public void setDisplayField(JTextComponent displayField)
	{
		this.displayField = displayField;
		// Setting the field fills it at once, without waiting for the action to fire.
		refreshDisplayData();
	}

	public JTextComponent getDisplayField() { return displayField; }

	public void actionPerformed(ActionEvent e)
	{
		refreshDisplayData();
	}

	/**
	 * Re-reads the vendor configuration and rewrites the display field.
	 */
	public void refreshDisplayData()
	{
		// Before setDisplayField has been called there is nowhere to write, so nothing is read.
		if (displayField == null)
			return;
		StringBuffer sb = new StringBuffer();
		try
		{
			EzLicenseConfig config = VendorLicense.getConfig();
			// Any edition code other than 2 shows as Standard.
			sb.append("Edition: ").append(config.getEdition() == 2 ? "Professional" : "Standard");
			if (config.getEval())
				sb.append(" (evaluation)");
			sb.append("\nLicensed to user: ").append(config.getUserName());
			sb.append("\nCompany: ").append(config.getCompanyName());
			sb.append("\nLicense units remaining: ").append(config.getQuotaBalance());
			sb.append("\nLicense units last purchased: ").append(config.getQuotaLast());
			sb.append("\nLicense units used to date: ").append(config.getQuotaToDate());
			sb.append("\nExpires: ").append(format(config.getExpireDate(), "never"));
			sb.append("\nInstalled: ").append(format(config.getInstallDate(), "-"));
			sb.append("\nRegistered: ").append(format(config.getRegisterDate(), "not registered"));
			sb.append("\nNetwork licensing: ").append(EzLicenseFullInfo.getFloatingEnabled() ? "enabled" : "not enabled");
			sb.append("\nWeb site: http://www.").append(config.getVendorDomain());
			sb.append("\nSupport phone: ").append(config.getVendorPhone());
		}
		catch (Exception e)
		{
			// On failure the error is shown, and the field still gets the lines built before the
			// exception.
			EZLicenseManager.displaySystemError((JComponent) displayField, e, null);
		}
		displayField.setText(sb.toString());
		// Scrolls back to the first line after the text is replaced.
		displayField.setCaretPosition(0);
	}

	/**
	 * A null date gives the caller's placeholder text instead of a formatted date.
	 */
	private static String format(Date d, String none)
	{
		return d == null ? none : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}
}
