/*
 * Runs a license-key search from the criteria fields of the FilterKeysMediator stored on the
 * source component. It checks the publish toggles, clears the results table, reads customer,
 * product, date, expiry and quota filters, queries EZLicenseKeyDB, then adds each matching key to
 * the table. It updates the count field and tells the user when nothing matched.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class FindKeysAction
	extends AbstractAction
{
	public void actionPerformed(ActionEvent a)
	{
		if (UninstAction.checkValidInstallation((JComponent)a.getSource()) == false)
			return;
		JComponent c = null;
		try
		{
			c = (JComponent)a.getSource();
			FilterKeysMediator mediator = (FilterKeysMediator)c.getClientProperty("mediator");

			// At least one of the published and unpublished toggles must be on before anything is
			// cleared.
			if (!checkPublishedSelection(c, mediator))
				return;

			ActiveKeysTableModel pModel = (ActiveKeysTableModel)mediator.getActiveKeysTable().getModel();
			// The table is emptied and the action buttons disabled before the query, so the old
			// results and their actions don't outlive a new search.
			pModel.setRowCount(0);
			mediator.disableActionButtons();
			String customer = mediator.getCustomerField().getText().trim();
			String product = mediator.getProductField().getText().trim();
			String fromDate = mediator.getFromDateField().getText().trim();
			String toDate = mediator.getToDateField().getText().trim();
			boolean unpublished = mediator.getGetUnpublishedKeysToggle().isSelected();
			boolean published = mediator.getGetPublishedKeysToggle().isSelected();
			String tmpStr = mediator.getExpireDaysField().getText().trim();
			// An empty field becomes -1, meaning no limit; non-numeric text throws
			// NumberFormatException, which the outer handler reports, ending the search.
			long expBefore = (tmpStr != null && !tmpStr.equals(""))?Long.parseLong(tmpStr):-1;
			tmpStr = mediator.getQuotaThresholdField().getText().trim();
			long qtyBelow = (tmpStr != null && !tmpStr.equals(""))?Long.parseLong(tmpStr):-1;

			Date validFromDt = null;
			Date validToDt = null;
			try
			{
				// Dates use the yyyy-MM-dd pattern; on a parse error the problem is shown but the
				// search still runs, with any date not yet parsed left null.
				validFromDt = (fromDate != null && !fromDate.equals(""))?(new SimpleDateFormat("yyyy-MM-dd")).parse(fromDate):null;
				validToDt = (toDate != null && !toDate.equals(""))?(new SimpleDateFormat("yyyy-MM-dd")).parse(toDate):null;
			}
			catch (Exception e)
			{
				EZLicenseManager.displaySystemError(c, e, "date fields were supposed to have been validated already");
			}
			EZLicenseKeyDB licDb = new EZLicenseKeyDB();
			Vector licList = licDb.getMatchingEZKeys(customer, product, validFromDt, validToDt, unpublished, published, expBefore, qtyBelow);
			long rtnCnt = licList.size();
			Enumeration list = licList.elements();
			while (list.hasMoreElements())
			{
				EZLicenseKey record = (EZLicenseKey)list.nextElement();
				pModel.addData(record);
			}
			// The count field is updated even when it is zero, before the no-results message.
			mediator.getRecordCountField().setText(String.valueOf(rtnCnt));
			if (rtnCnt == 0)
			{
				String msg = "No matching license key records were found!";
				JOptionPane.showMessageDialog(c, msg, "No Records Found", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(c, e, null);
		}
	}

	/**
	 * Returns false after an error and moves focus to the unpublished toggle when both toggles are
	 * off.
	 */
	private boolean checkPublishedSelection(JComponent c, FilterKeysMediator mediator)
	{
		if (mediator.getGetUnpublishedKeysToggle().isSelected() == false && mediator.getGetPublishedKeysToggle().isSelected() == false)
		{
			String msg = "You must select at least one of the two published / unpublished checkboxes";
			EZLicenseManager.displayDataEntryError(mediator.getGetUnpublishedKeysToggle(), msg);
			mediator.getGetUnpublishedKeysToggle().requestFocus();
			return false;
		}
		return true;
	}
}
