/*
 * Handles choosing one customer from a modal list and then refills the mediator's active-keys
 * table with that customer's keys. The optional product field from the same mediator narrows the
 * search. The mediator must be set through setMediator beforehand, or the choice is read and then
 * dropped.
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

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class CustomerChooseAction
	extends AbstractAction
{
	private Mediator mediator;

	public void setMediator(Mediator mediator) { this.mediator = mediator; }
	public Mediator getMediator() { return mediator; }

	public void actionPerformed(ActionEvent a)
	{
		// Nothing runs unless the installation check passes.
		if (UninstAction.checkValidInstallation((JComponent)a.getSource()) == false)
			return;
		JComponent c = null;
		try
		{
			c = (JComponent)a.getSource();
			Hyperlink link = (Hyperlink)c.getClientProperty("dialogURI");
			JOptionPane pane = (JOptionPane)Resource.getCore(link.getURL());
			ModalDialog dialog = (ModalDialog)pane;
			if (dialog.getResponse(c) == JOptionPane.OK_OPTION)
			{
				JComponent panel = (JComponent)pane.getValue();
				JTable table = (JTable)panel.getClientProperty("table");
				// More than one selected row is refused; no selection gives index -1 and the
				// action ends quietly.
				if (table.getSelectedRowCount() > 1)
				{
					String errMsg = "Please select only one entry from the list of choices";
					JOptionPane.showMessageDialog(pane, errMsg, "Selection Error", JOptionPane.WARNING_MESSAGE);
					return;
				}
				int index = table.getSelectedRow();
				if (index >= 0)
				{
					// Column 0 of the chooser table holds the customer name as a String.
					String choice = (String)table.getValueAt(index, 0);
					if (mediator != null)
					{
						mediator.setCustomer(choice);
						ActiveKeysTableModel pModel = (ActiveKeysTableModel)mediator.getActiveKeysTable().getModel();
						// Rows are cleared first, so the table shows only this customer's keys.
						pModel.setRowCount(0);
						String product = mediator.getProductField().getText().trim();
						// The product is wrapped in quotes only when it is non-empty, just as the
						// customer is always quoted below.
						if (!product.equals(""))
							product = "\"" + product + "\"";
						
						EZLicenseKeyDB licDb = new EZLicenseKeyDB();
						// Null dates, both published flags true and -1 for both thresholds mean no
						// date, publication, expiry or quota filter, which matches how
						// FindKeysAction passes empty fields.
						Vector licList = licDb.getMatchingEZKeys("\"" + choice + "\"", product, null, null, true, true, -1, -1);
						long rtnCnt = licList.size();
						Enumeration list = licList.elements();
						while (list.hasMoreElements())
						{
							EZLicenseKey record = (EZLicenseKey)list.nextElement();
							pModel.addData(record);
						}
						if (mediator != null)
							mediator.getRecordCountField().setText(String.valueOf(rtnCnt));
					}
				}
			}
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(c, e, null);
		}
	}
}
