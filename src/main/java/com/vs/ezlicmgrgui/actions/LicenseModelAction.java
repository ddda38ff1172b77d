/*
 * Reacts to a selection on a license-model chooser after the CardBrowser base class has handled
 * the event. On a selection it resets the license-parameters tabs to the first tab. In edition 2
 * it also re-enables the third tab and clears and enables the custom cookie and key-data fields.
 * It then reads the matching license-type chooser, and if the user label is chosen and its type's
 * title is the reserved server title, it fills both custom fields with a reserved marker and
 * disables them. The mediator must be set before any event arrives.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.PropertyMap;
import com.elmerix.xalt.CardBrowser;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.VendorLicense;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTabbedPane;

public class LicenseModelAction extends CardBrowser implements ItemListener {
	
	/**
	 * Supplies the tabbed pane, choosers, and custom fields; itemStateChanged dereferences it
	 * without a null check.
	 */
	private Mediator mediator;
	
	public void setMediator(Mediator mediator) {
		this.mediator = mediator;
	}

	public Mediator getMediator() {
		return mediator;
	}

	public void itemStateChanged(ItemEvent ev) {
		super.itemStateChanged(ev);
		if (EZLicenseManager.chkDebug(10))
			System.out.println("LicenseModelAction: itemStateChanged: enter.");
		// Only SELECTED events do work; DESELECTED events stop after the base-class handling.
		if (ev.getStateChange() == ItemEvent.SELECTED) {
			if (EZLicenseManager.chkDebug(10))
				System.out.println("LicenseModelAction: itemStateChanged SELECTED state change.");
			JTabbedPane tabs = mediator.getLicenseParsTabbedPane();
			tabs.setSelectedIndex(0);
			boolean isPro = false;
			try {
				// edition 2 is the pro edition
				isPro = (VendorLicense.getConfig().getEdition() == 2)? true : false;
			} catch (Exception e) { EZLicenseManager.displaySystemError(ev.getSource(), e, null); return; }
			if (isPro) {
				if (EZLicenseManager.chkDebug(10))
					System.out.println("LicenseAction: itemStateChanged: isPro is true.");
				// Assumes the pane has at least three tabs; getComponentAt throws otherwise.
				Component c = tabs.getComponentAt(2);
				// Shown only if it is the selected tab; a visible unselected tab paints over tab 0.
				c.setEnabled(true); c.setVisible(tabs.getSelectedComponent() == c);
				// Clearing and enabling here undoes an earlier reserved marking; outside edition 2
				// the fields keep their previous state.
				mediator.getCustomCookieField().setText(null);
				mediator.getCustomKeyDataField().setText(null);
				mediator.getCustomCookieField().setEnabled(true);
				mediator.getCustomKeyDataField().setEnabled(true);
			}
			String str = ev.getItem().toString();
			if (EZLicenseManager.chkDebug(10))
				System.out.println("LicenseModelAction: str = '" + str + "'.");
			// Any item string other than the exact user label reads the server chooser. The cast
			// requires PropertyMap items, and a null selection would fail at getTitle.
			PropertyMap pm = (PropertyMap)((str.equals("User / Orion"))? 
				mediator.getUserLicenseTypeChooser().getSelectedItem():mediator.getServerLicenseTypeChooser().getSelectedItem());
			String title = pm.getTitle();
			// The title is trimmed, so surrounding spaces still match; a null title skips the
			// marking.
			if (str.equals("User / Orion") && title != null && title.trim().equals("Orion Server License")) {
				mediator.getCustomCookieField().setText("<reserved for Orion internal use>");
				mediator.getCustomKeyDataField().setText("<reserved for Orion internal use>");
				mediator.getCustomCookieField().setEnabled(false);
				mediator.getCustomKeyDataField().setEnabled(false);
			}
		}
	}
}
