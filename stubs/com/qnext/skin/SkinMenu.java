/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.w3c.dom.Element;

/**
 * Builds menu items.
 */
public class SkinMenu {
	/** @return the item id given to constructMenuItem */
	public int getMenuItemID(InstanceMenuItem item) {
		return ((Integer) item.getClientProperty(SkinMenu.class)).intValue();
	}

	/**
	 * Adds a new item to a menu.
	 * @param id action command of the item
	 * @param text display text
	 * @param l listener of the item
	 * @param menu the menu
	 * @param itemId answered by getMenuItemID
	 * @return the item
	 */
	public InstanceMenuItem constructMenuItem(String id, String text, ActionListener l, JComponent menu,
			int itemId) {
		InstanceMenuItem item = new InstanceMenuItem(text);
		item.setActionCommand(id);
		item.addActionListener(l);
		item.putClientProperty(SkinMenu.class, Integer.valueOf(itemId));
		menu.add(item);
		return item;
	}

	/**
	 * @param id a menu item of the skin XML
	 * @return a new item with its text, a check item when it is one; action command = id
	 */
	public JMenuItem createMenuItem(String id) {
		Element e = Skin.find("menuitem", id);
		String text = e.getAttribute("text");
		JMenuItem item = e.getAttribute("check").equals("true") ? new JCheckBoxMenuItem(text) : new JMenuItem(text);
		item.setActionCommand(id);
		return item;
	}
}
