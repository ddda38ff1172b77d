/*
 * Read-only table model showing one customer per row. Rows are added through addData after realize
 * has set the column count, and clear drops all rows.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZCustomer;

public class CustomersTableModel extends DefaultTableModel
											       implements Realizable
{
	public void realize()
	{
		setColumnCount(columnModel.getColumnCount());
	}

	public void addData(EZCustomer customer)
	{
		String name = "";
		String contactPhone = "";
		
		// The contact name is "first last", with a missing part left empty, so a contact with only
		// the last name "Smith" gives " Smith". With no contact info, both contact cells stay
		// blank.
		if (customer.getContactInfo() != null)
		{
			name = ((customer.getContactInfo().getFirstName() != null) ? customer.getContactInfo().getFirstName() : "") + " " +
												 ((customer.getContactInfo().getLastName() != null) ? customer.getContactInfo().getLastName() : "");
			contactPhone = customer.getContactInfo().getPhone();
		}
		
		// Newlines in the notes become spaces so the cell stays on one line. Any exception while
		// building the row is only printed, and the row is skipped.
		try
		{
			addRow(new Object[] {	customer.getCustomerName(),
									customer.getPhone(),
									customer.getCity(),
									name,
									contactPhone,
									customer.getNotes().replace('\n', ' ')});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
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
