/*
 * Stand-in for com.elmerix.xalt.Hyperlink of the outside Elmerix UI toolkit, which no package
 * registry serves. A link to another view (its resource path, for Resource.getCore). Views put
 * one as client property "dialogURI" on the control whose action opens that view; added as an
 * ActionListener it also opens the view itself (a window is shown, a modal dialog waits).
 */
package com.elmerix.xalt;

import com.elmerix.Resource;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class Hyperlink implements ActionListener
{
	private String url;

	public Hyperlink() { }

	public Hyperlink(String url) { this.url = url; }

	public String getURL() { return url; }
	public void setURL(String url) { this.url = url; }

	public void actionPerformed(ActionEvent e)
	{
		Object core = Resource.getCore(url);
		if (core instanceof Window)
		{
			Window w = (Window) core;
			if (w.getWidth() == 0 || w.getHeight() == 0)
				w.pack();
			Component src = e.getSource() instanceof Component ? (Component) e.getSource() : null;
			w.setLocationRelativeTo(src == null ? null : SwingUtilities.getWindowAncestor(src));
			w.setVisible(true);
		}
	}
}
