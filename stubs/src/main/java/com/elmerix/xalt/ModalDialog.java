/*
 * Stand-in for com.elmerix.xalt.ModalDialog of the outside Elmerix UI toolkit, which no package
 * registry serves. An option pane a view builds around a message component; getResponse shows
 * it modally and afterwards getValue() is that message component, so the caller can reach the
 * controls it carries as client properties.
 */
package com.elmerix.xalt;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ModalDialog extends JOptionPane
{
	private String title;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	/**
	 * Shows the pane modally over parent and returns the option chosen (JOptionPane.OK_OPTION,
	 * CANCEL_OPTION ... or CLOSED_OPTION).
	 */
	public int getResponse(Component parent)
	{
		setValue(UNINITIALIZED_VALUE);
		JDialog dialog = createDialog(parent, title);
		dialog.setResizable(true);
		dialog.setVisible(true);
		dialog.dispose();
		Object chosen = getValue();
		int response = (chosen instanceof Integer) ? ((Integer) chosen).intValue() : CLOSED_OPTION;
		setValue(getMessage());
		return response;
	}
}
