/*
 * Lets the user pick one product from a modal dialog whose URI is in the source's "dialogURI"
 * client property. On confirmation the product in column 0 of the selected row goes to the
 * mediator. The options table is then rebuilt for that product, and the active-keys table is
 * reloaded from EZLicenseKeyDB with the keys matching the customer field and product. The record
 * count is shown in its field. Any exception goes to displaySystemError.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.elmerix.xalt.Hyperlink;
import com.elmerix.xalt.ModalDialog;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class ProductChooseAction extends AbstractAction {

	private Mediator mediator;
	
	public void setMediator(Mediator mediator) {
		this.mediator = mediator;
	}

	public Mediator getMediator() {
		return mediator;
	}

	public void actionPerformed(ActionEvent ev) {
		// Stops before opening the dialog when the installation check fails.
		if (! UninstAction.checkValidInstallation((JComponent)ev.getSource())) return;
		JComponent comp = null;
		try {
			comp = (JComponent)ev.getSource();
			JOptionPane jopt = (JOptionPane)Resource.getCore(((Hyperlink)comp.
				getClientProperty("dialogURI")).getURL());
			// Only response 0 proceeds; any other response leaves everything unchanged.
			if (((ModalDialog)jopt).getResponse(comp) == 0) {
				// The table is found through the "table" client property of the dialog's value
				// component.
				JTable table = (JTable)((JComponent)jopt.getValue()).getClientProperty("table");
				// Selecting several rows warns and returns. Selecting none gives row -1, so
				// nothing happens.
				if (table.getSelectedRowCount() > 1) {
					JOptionPane.showMessageDialog(jopt,
						"Please select only one entry from the list of choices",
						"Selection Error", 
						JOptionPane.WARNING_MESSAGE);
					return;
				}
				int selectedRow = table.getSelectedRow();
				if (selectedRow >= 0) {
					String p = (String)table.getValueAt(selectedRow, 0);
					// Without a mediator the chosen product is dropped silently.
					if (mediator != null) {
						mediator.setProduct(p);
						OptionsChooserTableModel optTableModel = (OptionsChooserTableModel)mediator.getOptionsTable().getModel();
						optTableModel.realize(p);
						ActiveKeysTableModel activeKeysTableModel = (ActiveKeysTableModel)mediator.getActiveKeysTable().getModel();
						// Emptied first so keys for the previously chosen product do not remain.
						activeKeysTableModel.setRowCount(0);
						String customer = mediator.getCustomerField().getText().trim();
						// Quotes are added only to a non-empty name, e.g. abc becomes "abc"; an
						// empty name is passed as the empty string. The product is always quoted.
						if (! customer.equals("")) customer = "\"" + customer + "\"";
						
						EZLicenseKeyDB db = new EZLicenseKeyDB();
						Vector v = db.getMatchingEZKeys(customer, 
								"\"" + p + "\"", 
								null, 
								null,
								true,
								true,
								-1L, -1L);
						// The count is the size of the match vector, which equals the number of
						// rows added below.
						long rc = v.size();
						Enumeration e = v.elements();
						while (e.hasMoreElements()) {
							activeKeysTableModel.addData((EZLicenseKey)e.nextElement());
						}
						mediator.getRecordCountField().setText(String.valueOf(rc));
					}
				}
			}
		} catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}
}
