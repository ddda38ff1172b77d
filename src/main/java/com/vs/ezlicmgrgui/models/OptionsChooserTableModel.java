/*
 * Table of one product's options, with columns enabled flag, option name and value, loaded by
 * realize(productName) from the product database. The no-argument realize does nothing, so callers
 * must pass the product name. initColumnCount sizes the columns without loading rows, and only the
 * name column is read-only.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicmgrgui.EZLicenseManager;

import java.util.Enumeration;

public class OptionsChooserTableModel extends DefaultTableModel
											       implements Realizable
{
	public void realize()
	{
	}

    /**
     * A null, empty or unknown product name is reported through the error dialog and leaves the
     * existing rows in place, because rows are cleared only once the product is found.
     */
    public void realize(String productName)
    {
        setColumnCount(columnModel.getColumnCount());

        EZProductDB productDB = new EZProductDB();
        EZProduct   product = null;
        EZProduct.OptionDataHolder optionData = null;
        Enumeration optionEnum = null;

        try
        {
			if (productName == null || productName.equals("") == true)
				throw new Exception("Internal error: null product name passed into OptionsChooserTableModel realizer!!!");

            // get product object from product name
            product = productDB.findRow(productName);

            // run indexes of options
            if (product != null)
            {
                setRowCount(0);

				optionEnum = product.getOptionData().elements();
	
    		    while (optionEnum.hasMoreElements() == true)
	    	    {
		    		optionData = (EZProduct.OptionDataHolder) optionEnum.nextElement();
		    		String value = optionData.getOptionValue();
		    		// Only the text before the first ';' is shown, so
		    		// "standard;professional;enterprise" displays as "standard". A value with no
		    		// ';' is kept whole.
		    		int idx = value.indexOf(';');
		    		if (idx >= 0)
		    			value = value.substring(0, idx);
						
		    		addRow(new Object[] {	new Boolean(optionData.getOptionEnabled()),
		    								optionData.getOptionName(),
		    								value});
	    		}
			}
			else
				throw new Exception("Internal error: nonexistent product name passed into OptionsChooserTableModel realizer!!!");
				
        }
        catch (Exception e)
        {
            EZLicenseManager.displaySystemError(null, e, null);
        }
    }

	/**
	 * Columns 0 (enabled flag) and 2 (value) stay editable, while column 1 (option name) is
	 * locked.
	 */
	public boolean isCellEditable(int row, int column)
	{
		if (column != 1)
			return true;

		return false;
	}

	public void initColumnCount()
	{
		setColumnCount(columnModel.getColumnCount());
	}
}
