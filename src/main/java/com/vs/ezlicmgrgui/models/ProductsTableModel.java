/*
 * Read-only table model whose rows are filled by callers. realize sets the column count from the
 * column model, and clear empties the rows.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;

public class ProductsTableModel extends DefaultTableModel
											       implements Realizable
{
	public void realize()
	{
		setColumnCount(columnModel.getColumnCount());
	}

	public void clear()
	{
		setRowCount(0);
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
