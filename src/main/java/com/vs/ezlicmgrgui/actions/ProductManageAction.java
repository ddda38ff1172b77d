/*
 * Holds the product-menu handlers. Import delegates to UIImportExport with a ProdImpExpImpl.
 * Manage and export open the same modal dialog from "xit/manageProducts.xit" and differ only in
 * the export flag set on the FilterProductsMediator taken from the source's "mediator" client
 * property. Close empties the products table model and hides the window. Every handler except
 * close checks the installation first.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterProductsMediator;
import com.vs.ezlicmgrgui.ProdImpExpImpl;
import com.vs.ezlicmgrgui.UIImportExport;
import com.vs.ezlicmgrgui.models.ProductsTableModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class ProductManageAction extends AbstractAction {

	public void actionPerformed(ActionEvent ev) {
		EZLicenseManager.displaySystemError((JComponent)ev.getSource(), 
			new Throwable(), "unimplemented ProductManageAction");
	}
	public void importProducts(ActionEvent ev) {
		if (! UninstAction.checkValidInstallation((JComponent)ev.getSource())) return;
		UIImportExport.importRecords(null, ev, new ProdImpExpImpl(), null);
	}
	public void manageProducts(ActionEvent ev) {
		if (! UninstAction.checkValidInstallation((JComponent)ev.getSource())) return;
		JComponent ac = null;
		try {
			ac = (JComponent)ev.getSource();
			// A missing "mediator" property leads to a NullPointerException at setExportMode,
			// which is reported through displaySystemError.
			FilterProductsMediator mediator = (FilterProductsMediator)ac.getClientProperty("mediator");
			JDialog dlg = (JDialog)Resource.getCore("xit/manageProducts.xit");
			if (dlg == null)
				throw new Exception("Failure in launching manage-products dialog.");
			// The mode is set before the dialog is shown, so it opens in manage mode.
			mediator.setExportMode(false);
			// setModal precedes setVisible, so setVisible blocks until the dialog is dismissed,
			// and clearFields runs afterwards.
			dlg.setModal(true); dlg.setVisible(true);
			mediator.clearFields();
		} catch (Exception e) {
			EZLicenseManager.displaySystemError(ac, e, null);
		}
	}
	public void exportProducts(ActionEvent ev) {
		if (! UninstAction.checkValidInstallation((JComponent)ev.getSource())) return;
		JComponent ac = null;
		try {
			ac = (JComponent)ev.getSource();
			FilterProductsMediator mediator = (FilterProductsMediator)ac.getClientProperty("mediator");
			JDialog dlg = (JDialog)Resource.getCore("xit/manageProducts.xit");
			if (dlg == null)
				throw new Exception("Failure in launching manage-products dialog.");
			// Same flow as manageProducts, with the export flag true.
			mediator.setExportMode(true);
			dlg.setModal(true); dlg.setVisible(true);
			mediator.clearFields();
		} catch (Exception e) {
			EZLicenseManager.displaySystemError(ac, e, null);
		}
	}
	/**
	 * No installation check here, so the window can always be closed.
	 */
	public void close(ActionEvent ev) {
		JComponent ac = null;
		try {
			ac = (JComponent)ev.getSource();
			FilterProductsMediator mediator = (FilterProductsMediator)ac.getClientProperty("mediator");
			ProductsTableModel model = (ProductsTableModel)mediator.getProductsTable().getModel();
			// Cleared before hiding, so the table starts empty if the window is shown again.
			model.clear();
			((JComponent)ev.getSource()).getTopLevelAncestor().setVisible(false);
		} catch (Exception e) {
			EZLicenseManager.displaySystemError(ac, e, null);
		}
	}
}
