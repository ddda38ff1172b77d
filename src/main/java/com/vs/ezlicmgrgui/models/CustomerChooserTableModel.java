/*
 * Read-only one-column table listing customer names, reloaded from the customer database on each
 * realize call.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicmgrgui.EZLicenseManager;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerChooserTableModel extends DefaultTableModel
											       implements Realizable
{
	public void realize()
	{
		setColumnCount(columnModel.getColumnCount());
		// Rows are emptied before loading so repeated calls don't duplicate names. If an exception
		// occurs, the error dialog is shown and any rows added before it remain.
		setRowCount(0);
		try
		{
			EZCustomerDB customerDB = new EZCustomerDB();
			// All-null criteria are passed to fetch every customer. Each call lists them afresh.
			Vector      customers = customerDB.getMatchingEZCustomers(null, null, null, null);
			Enumeration customerEnum = customers.elements();
			EZCustomer  customer = null;

			while (customerEnum.hasMoreElements() == true)
			{
				customer = (EZCustomer) customerEnum.nextElement();
				addRow(new Object[] {	customer.getCustomerName()});
			}
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(null, e, null);
		}
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
