package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.elmerix.xalt.Hyperlink;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.KeyDetailsMediator;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;
import com.vs.ezlicrun.EzLicenseCustomUtil;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Shows the details of a license key, decoded from the key itself, in the key details dialog.
 * Each button gets its own instance (the mediators enable and disable them one by one):
 * <ul>
 * <li>details: the Details button of the main window or of the keys dialog (client property
 * "mediator" = the Mediator or the FilterKeysMediator whose table holds the selected key,
 * "dialogURI" = the key details view). Primes the KeyDetailsMediator with the key, the table and
 * the record count field that a clone is added to, then shows the dialog.</li>
 * <li>decode: the key detail button of the key details dialog (client property "mediator" = its
 * KeyDetailsMediator). Shows the key in the license key field again, e.g. after cloning or
 * chaining was switched on, which opens the fields a clone may change.</li>
 * </ul>
 */
public class KeyDetailsAction extends AbstractAction
{
	/** Column of the license key string in the keys tables (ActiveKeysTableModel). */
	private static final int KEYCOL = 7;

	/**
	 * Reached only when a button is bound to no named method; it reports a system error and
	 * changes nothing.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		EZLicenseManager.displaySystemError((JComponent) ae.getSource(), new Throwable(), "unimplemented KeyDetailsAction action");
	}

	/**
	 * Does nothing when no row is selected. A key that cannot be read leaves the dialog hidden,
	 * after showKey has said why.
	 */
	public void details(ActionEvent ae)
	{
		if (!UninstAction.checkValidInstallation((JComponent) ae.getSource()))
			return;
		JComponent src = (JComponent) ae.getSource();
		try
		{
			Object m = src.getClientProperty("mediator");
			JTable table;
			JTextField recordCountField;
			// Any mediator that is not a Mediator is taken to be a FilterKeysMediator. Another
			// type throws ClassCastException, which the catch below reports.
			if (m instanceof Mediator)
			{
				table = ((Mediator) m).getActiveKeysTable();
				recordCountField = ((Mediator) m).getRecordCountField();
			}
			else
			{
				table = ((FilterKeysMediator) m).getActiveKeysTable();
				recordCountField = ((FilterKeysMediator) m).getRecordCountField();
			}
			int row = table.getSelectedRow();
			if (row < 0)
				return;
			String key = (String) table.getValueAt(row, KEYCOL);
			JDialog dialog = (JDialog) Resource.getCore(((Hyperlink) src.getClientProperty("dialogURI")).getURL());
			KeyDetailsMediator med = (KeyDetailsMediator) dialog.getRootPane().getClientProperty("mediator");
			// Cleared before showKey so that no field of the previously shown key carries over
			// into this one.
			med.clearFields();
			if (!showKey(src, med, key, table, recordCountField))
				return;
			dialog.setModal(true);
			// Packed only while the dialog has no size yet, so a size kept from an earlier showing
			// is not reset.
			if (dialog.getWidth() == 0 || dialog.getHeight() == 0)
				dialog.pack();
			dialog.setLocationRelativeTo(src.getTopLevelAncestor());
			dialog.setVisible(true);
		}
		catch (Exception ex)
		{
			EZLicenseManager.displaySystemError(src, ex, null);
		}
	}

	/**
	 * Re-reads the trimmed text of the license key field, and reuses the table and record count
	 * field stored by the last successful showKey.
	 */
	public void decode(ActionEvent ae)
	{
		JComponent src = (JComponent) ae.getSource();
		try
		{
			KeyDetailsMediator med = (KeyDetailsMediator) src.getClientProperty("mediator");
			String key = med.getLicenseKeyField().getText().trim();
			JTable table = med.getActiveTable();
			JTextField recordCountField = med.getRecordCountField();
			med.clearFields(false);
			// The result is ignored. On an unreadable key the field keeps the text and the
			// mediator is marked in error.
			showKey(src, med, key, table, recordCountField);
		}
		catch (Exception ex)
		{
			EZLicenseManager.displaySystemError(src, ex, null);
		}
	}

	/**
	 * Fills the key details fields from the key and primes the mediator for cloning. The fields a
	 * clone may change are editable only while cloning is on; chaining keeps the customer, user /
	 * host, model, type, custom data and enforce flag of the old key. Returns false (after saying
	 * why) when the text is not a license key.
	 */
	static boolean showKey(JComponent src, KeyDetailsMediator med, String key, JTable table,
		JTextField recordCountField)
	{
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		try
		{
			info.parseLicenseKey(key, "VtO7Q8WqR9Oj");
		}
		catch (Exception ex)
		{
			med.getLicenseKeyField().setText(key);
			med.setError(true);
			JOptionPane.showMessageDialog(src, "The license key cannot be read:\n" + ex.getMessage(),
				"Invalid License Key", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		boolean cloning = med.getEnableCloningToggle().isSelected();
		boolean chaining = cloning && med.getEnableChainingToggle().isSelected();
		// Only plain cloning, without chaining, unlocks the customer, user / host, service,
		// enforce and custom fields.
		boolean free = cloning && !chaining;
		int model = info.getLicenseModelCode();
		int type = info.getLicenseTypeCode();
		int bitmap = info.getLicenseModeBitmap();

		// the id first: the key field's listener enables cloning when the id is there
		med.getKeyIdField().setText(info.getId());
		med.getLicenseKeyField().setText(key);
		med.getLicenseKeyField().setEditable(!cloning);
		med.getCustomerField().setText(info.getEndCustomerCompanyName());
		med.getCustomerField().setEditable(free);
		med.getProductField().setText(info.getProductName());
		med.getAppPwdField().setText(info.getAppPwd());
		// The version is an integer with one decimal digit, so 25 shows as "2.5".
		med.getKeyVsnField().setText(info.getKeyVersion() / 10 + "." + info.getKeyVersion() % 10);
		med.getCreationDate().setText(info.getCreationDate() == null ? null
			: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getCreationDate()));
		med.getCreator().setText(info.getCreatorUsername());
		med.getLicenseModel().setText(EZLicenseKeyDB.mapLicenseModelToString(model));
		med.getLicenseType().setText(EZLicenseKeyDB.mapLicenseTypeToString(model, type));

		med.getLicenseDataField().setText(info.getUserHostNetName());
		med.getLicenseDataField().setEditable(free);
		// A negative value means unset and shows as an empty field; the quota below follows the
		// same rule.
		med.getUserLimitDataField().setText(info.getUsageValue() < 0 ? null : String.valueOf(info.getUsageValue()));
		med.getUserLimitDataField().setEditable(cloning);
		// The type codes follow getLicenseTypeCode in LicenseAction. For model 2: 1 is concurrent
		// users, 4 named roles, 2 CPU count and 3 CPU MHz.
		if (model == 2)
		{
			med.getLicenseDataLabel().setText("Host Name:");
			med.getUserLimitLabel().setText(type == 1 ? "Concurrent User Limit:" : type == 4 ? "Named Role Limit:"
				: type == 2 ? "CPU Limit:" : type == 3 ? "CPU MHZ Limit:" : "Other Numeric Limit:");
		}
		else
		{
			med.getLicenseDataLabel().setText(type == 2 ? "Host Name:" : type == 3 ? "Server User[@Host]:" : "User[@Host] Name:");
			med.getUserLimitLabel().setText("User Limit:");
		}
		// A model 1 type 3 key keeps its service as "service=..." in the custom key, and its
		// custom key and cookie fields stay read-only.
		boolean orion = model == 1 && type == 3;
		if (orion)
		{
			String service = (String) EzLicenseCustomUtil.parseString(info.getCustomKey()).get("service");
			med.getServiceDataField().setText(service);
			med.getServiceDataField().setEditable(free);
		}
		med.getServiceDataLabel().setVisible(orion);
		med.getServiceDataField().setVisible(orion);

		med.getEnforceToggle().setSelected(info.getEnforce());
		med.getEnforceToggle().setEnabled(free);
		// Bit 1 is timed and bit 2 is metered, the layout computeModeBitmap writes.
		med.getTimedLicenseModeToggle().setSelected((bitmap & 1) != 0);
		med.getTimedLicenseModeToggle().setEnabled(cloning);
		// Here the field holds the expiration date as yyyy-MM-dd, the form cloneKey parses back.
		med.getDurationField().setText(info.getExpirationDate() == null ? null
			: new SimpleDateFormat("yyyy-MM-dd").format(info.getExpirationDate()));
		med.getDurationField().setEditable(cloning);
		med.getMeteredLicenseModeToggle().setSelected((bitmap & 2) != 0);
		med.getMeteredLicenseModeToggle().setEnabled(cloning);
		med.getUsageQuotaField().setText(info.getQuotaValue() < 0 ? null : String.valueOf(info.getQuotaValue()));
		med.getUsageQuotaField().setEditable(cloning);

		// the product's options, each enabled and valued as the key has it
		JTable options = med.getOptionsTable();
		OptionsChooserTableModel optionsModel = (OptionsChooserTableModel) options.getModel();
		Hashtable keyOptions = EzLicenseCustomUtil.parseString(info.getOptions());
		// Realized from the product name before the loop, which visits only the rows the model
		// then holds. An option of the key with no row is not shown.
		optionsModel.realize(info.getProductName());
		for (int i = 0; i < optionsModel.getRowCount(); i++)
		{
			// Column 1 holds the option name, column 0 the enabled flag and column 2 the value.
			// Rows the key lacks keep the value the model gave them.
			Object value = keyOptions.get(optionsModel.getValueAt(i, 1));
			optionsModel.setValueAt(Boolean.valueOf(value != null), i, 0);
			if (value != null)
				optionsModel.setValueAt(value, i, 2);
		}
		options.setEnabled(cloning);

		med.getCustomKeyDataField().setText(info.getCustomKey());
		med.getCustomCookieField().setText(info.getCustomCookie());
		med.getCustomKeyDataField().setEditable(free && !orion);
		med.getCustomCookieField().setEditable(free && !orion);

		// a replacement shows the id of the key it replaces; chaining shows the id it will replace
		String chained = chaining ? info.getId() : info.getChainedKeyId();
		med.getChainKeyIdField().setText(chained);
		med.getChainKeyIdField().setVisible(chained != null);

		med.setPrevLicenseInfo(info);
		med.setActiveTable(table);
		med.setRecordCountField(recordCountField);
		// Cleared last, after every field above has been set.
		med.setAnyChanges(false);
		return true;
	}
}
