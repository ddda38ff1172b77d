/*
 * Groups the customer actions: importing customers from a file, opening the manage-customers
 * dialog in manage or export mode, and closing that dialog. Import hands off to UIImportExport
 * with a customer import implementation. Manage and export load the same dialog resource and
 * differ only in the export mode they set on the FilterCustomersMediator taken from the source
 * component.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.vs.ezlicmgrgui.CustImpExpImpl;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterCustomersMediator;
import com.vs.ezlicmgrgui.UIImportExport;
import com.vs.ezlicmgrgui.models.CustomersTableModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class CustomerManageAction
	extends AbstractAction
{
	// called when none of the following apply
	public void actionPerformed(ActionEvent e)
	{
		JComponent c = (JComponent)e.getSource();
		// Reached only for an action with no matching method here; it reports an error rather than
		// doing anything.
		EZLicenseManager.displaySystemError(c, new Throwable(), "Unimplemented customer manage action");
	}

	public void importCustomers(ActionEvent e) 
	{
		if (UninstAction.checkValidInstallation((JComponent)e.getSource()) == false)
			return;
		// Passes no core object and no discard label; the label is used only when the import
		// reports discarded records.
		UIImportExport.importRecords(null, e, new CustImpExpImpl(), null);
	}

	public void manageCustomers(ActionEvent e)
	{
		if (UninstAction.checkValidInstallation((JComponent)e.getSource()) == false)
			return;
		JComponent c = null;
		try
		{
			c = (JComponent)e.getSource();
			// The mediator comes from the source component's client property; if it is absent, the
			// call below throws and the error dialog is shown.
			FilterCustomersMediator mediator = (FilterCustomersMediator)c.getClientProperty("mediator");
			JDialog dialog = (JDialog)Resource.getCore("xit/manageCustomers.xit");
			if (dialog == null)
				throw new Exception("Failure in launching manage-customers dialog.");

			// The mode must be set before the modal dialog opens, since setVisible blocks until it
			// closes, and the fields are cleared only after it is dismissed.
			mediator.setExportMode(false);
			dialog.setModal(true);
			dialog.setVisible(true);
			mediator.clearFields();
		}
		catch (Exception e2)
		{
			EZLicenseManager.displaySystemError(c, e2, null);
		}
	}

	public void exportCustomers(ActionEvent e)
	{
		if (UninstAction.checkValidInstallation((JComponent)e.getSource()) == false)
			return;
		JComponent c = null;
		try
		{
			c = (JComponent)e.getSource();
			FilterCustomersMediator mediator = (FilterCustomersMediator)c.getClientProperty("mediator");
			JDialog dialog = (JDialog)Resource.getCore("xit/manageCustomers.xit");
			if (dialog == null)
				throw new Exception("Failure in launching manage-customers dialog.");

			// Same sequence as manageCustomers, with export mode on.
			mediator.setExportMode(true);
			dialog.setModal(true);
			dialog.setVisible(true);
			mediator.clearFields();
		}
		catch (Exception e2)
		{
			EZLicenseManager.displaySystemError(c, e2, null);
		}
	}

	public void close(ActionEvent e)
	{
		JComponent c = null;
		try
		{
			c = (JComponent)e.getSource();
			FilterCustomersMediator mediator = (FilterCustomersMediator)c.getClientProperty("mediator");
			CustomersTableModel pModel = (CustomersTableModel)mediator.getCustomersTable().getModel();
			mediator.clearFields();
			// Clears the fields first, then only hides the top-level window, so it can be shown
			// again.
			c.getTopLevelAncestor().setVisible(false);
		}
		catch (Exception e2)
		{
			EZLicenseManager.displaySystemError(c, e2, null);
		}
	}
}
