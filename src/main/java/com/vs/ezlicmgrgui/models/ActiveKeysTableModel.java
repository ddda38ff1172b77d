/*
 * Read-only table model for license keys. realize sizes the data columns to the column model, and
 * each addData call appends one key as a row. The key's numeric model and type codes are turned
 * into display text by two lookup helpers.
 */
package com.vs.ezlicmgrgui.models;

import com.elmerix.Realizable;
import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicmgrgui.EZLicenseManager;

public class ActiveKeysTableModel extends DefaultTableModel
									  implements Realizable
{
	public void realize()
	{
		setColumnCount(columnModel.getColumnCount());
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	/**
	 * Appends eight cells in this order: customer, product, creation date, published flag as text,
	 * model name, type text, id and key string. If anything throws, the error dialog is shown and
	 * no row is added.
	 */
	public void addData(EZLicenseKey key)
	{
		String model = "";
		String type = "";
		
		try
		{
			model = licenseModelName(key.getLicenseModel(), key.getLicenseType());
			type = licenseTypeDescription(key.getLicenseModel(), key.getLicenseType());
			
			addRow(new Object[] {	key.getCustomer(),
									key.getProduct(),
									key.getCreationDate(),
									String.valueOf(key.getPublished()),
									model,
									type,
									key.getId(),
									key.getLicenseKey()});
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(null, e, null);
		}
	}

	/**
	 * Model 2 gives "Server" whatever the type, model 1 gives "Orion" for type 3 and "User"
	 * otherwise, and any other model stays "unknown".
	 */
	private static String licenseModelName(int model, int type)
	{
		String name = "unknown";
		switch (model)
		{
			case 2:
				name = "Server";
				break;
			case 1:
				switch (type)
				{
					case 3:
						name = "Orion";
						break;
					default:
						name = "User";
						break;
				}
		}
		return name;
	}

	/**
	 * Here both codes must match a case: model 2 with type 4 gives "Named-user", but model 1 with
	 * type 4 stays "unknown".
	 */
	private static String licenseTypeDescription(int model, int type)
	{
		String name = "unknown";
		switch (model)
		{
			case 2:
				switch (type)
				{
					case 1:
						name = "Concurrent-user";
						break;
					case 3:
						name = "Cpu-MHZ";
						break;
					case 2:
						name = "Cpu-count";
						break;
					case 4:
						name = "Named-user";
						break;
				}
				break;
			case 1:
				switch (type)
				{
					case 2:
						name = "machine";
						break;
					case 3:
						name = "Orion server";
						break;
					case 1:
						name = "user";
						break;
				}
				break;
		}
		return name;
	}
}
