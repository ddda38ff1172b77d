/*
 * Read-only one-column table of product names. realize delegates to refresh, which clears the rows
 * and reloads every product from the product database, so refresh can be called again after
 * products change.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicmgrgui.EZLicenseManager;

import java.util.Enumeration;
import java.util.Vector;

public class ProductChooserTableModel extends DefaultTableModel
												  implements Realizable
{
	public void realize()
	{
		refresh();
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	
	/**
	 * Lists every product name afresh.
	 */
	public void refresh()
	{
		setColumnCount(columnModel.getColumnCount());
		setRowCount(0);
		try
		{
			EZProductDB productDB = new EZProductDB();
			// All-null criteria match every product. On failure the error dialog is shown, and
			// rows already added remain.
			Vector      products = productDB.getMatchingEZProducts(null, null, null);
			Enumeration productEnum = products.elements();
			EZProduct   product = null;
			
			while (productEnum.hasMoreElements() == true)
			{
				product = (EZProduct) productEnum.nextElement();
				addRow(new Object[] {	product.getProductName()});
			}
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(null, e, null);
		}
	}
}
