/*
 * Editable table of product options, with columns enabled flag, name and value, seeded on realize
 * with two default options. clear restores those defaults, while clearAll leaves the table with no
 * rows. Rows can be appended blank or copied from an existing option holder.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicmgrgui.EZLicenseManager;

public class OptionsEditorTableModel extends DefaultTableModel
											       implements Realizable
{
	public void realize()
	{
		setColumnCount(columnModel.getColumnCount());
		try
		{
			initOptions();
		}
		catch (Exception e)
		{
            EZLicenseManager.displaySystemError(null, e, null);
		}
	}
	
	public void clear()
	{
		clearAll();
		initOptions();
	}
	
	public void clearAll()
	{
		setColumnCount(columnModel.getColumnCount());
		setRowCount(0);
	}

	public void addNewBlankRow()
	{
		try
		{
			addRow(new Object[] {	new Boolean(false),
									"",
									""});
		}
		catch (Exception e)
		{
            EZLicenseManager.displaySystemError(null, e, null);
		}
	}

	public void addNewRow(EZProduct.OptionDataHolder optionData)
	{
		try
		{
			// Keeps the full ';'-separated value list, unlike the chooser model, which shows only
			// the part before the first ';'.
			addRow(new Object[] {	new Boolean(optionData.getOptionEnabled()),
									optionData.getOptionName(),
									optionData.getOptionValue()});
		}
		catch (Exception e)
		{
            EZLicenseManager.displaySystemError(null, e, null);
		}
	}

    private void resetRows()
    {
        setRowCount(0);         //  purge any old rows
        addNewBlankRow();       //  ensure at least two rows of editable dialog
        addNewBlankRow();
    }

    public void initOptions()
    {
        // resetRows must run first, because the setValueAt calls below write into rows 0 and 1,
        // which it creates. Each value cell holds its choices separated by ';'.
        resetRows();
        
        try
        {
            // columns are enabled flag, option name, option values
            setValueAt(new Boolean(true), 0, 0);
            setValueAt("edition", 0, 1);
            setValueAt("standard;professional;enterprise", 0, 2);

            setValueAt(new Boolean(true), 1, 0);
            setValueAt("evaluation", 1, 1);
            setValueAt("false;true", 1, 2);
        }
        catch (Exception e)
        {
            EZLicenseManager.displaySystemError(null, e, null);
        }
	}
}
