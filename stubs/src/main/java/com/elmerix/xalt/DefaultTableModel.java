/*
 * Stand-in for com.elmerix.xalt.DefaultTableModel of the outside Elmerix UI toolkit, which no
 * package registry serves. The view hands it the column model of the JTable that shows it
 * (setColumnModel) before calling realize(); the column titles live there, not in the model.
 */
package com.elmerix.xalt;

import javax.swing.table.TableColumnModel;

public class DefaultTableModel extends javax.swing.table.DefaultTableModel
{
	protected TableColumnModel columnModel;

	public void setColumnModel(TableColumnModel columnModel) { this.columnModel = columnModel; }
	public TableColumnModel getColumnModel() { return columnModel; }

	/**
	 * The class of the first row's value, so Boolean columns show as check boxes.
	 */
	public Class<?> getColumnClass(int column)
	{
		if (getRowCount() > 0 && getValueAt(0, column) != null)
			return getValueAt(0, column).getClass();
		return Object.class;
	}
}
