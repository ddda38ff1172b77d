/*
 * Stand-in for com.elmerix.xalt.CardBrowser of the outside Elmerix UI toolkit, which no package
 * registry serves. Listens to a combo box and shows the card of a CardLayout panel whose name
 * is the text of the selected item.
 */
package com.elmerix.xalt;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class CardBrowser implements ItemListener
{
	private Container cardPanel;

	public Container getCardPanel() { return cardPanel; }
	public void setCardPanel(Container cardPanel) { this.cardPanel = cardPanel; }

	public void itemStateChanged(ItemEvent ev)
	{
		if (ev.getStateChange() == ItemEvent.SELECTED && cardPanel != null
			&& cardPanel.getLayout() instanceof CardLayout)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, String.valueOf(ev.getItem()));
	}
}
