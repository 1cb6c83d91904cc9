package qnext.external.services.common.gui.support;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;

/**
 * Popup menu of skin menu items. Subclasses name the items; bit i of the check and enable masks
 * stands for item i.
 */
public abstract class SkinPopupMenu {

	private final SkinAPI skin;
	private final JPopupMenu menu = new JPopupMenu();
	private final Vector items = new Vector();

	/**
	 * @param skin The skin holding the menu items
	 * @param buildNow Whether to build the menu now; if not, the subclass calls buildMenu
	 */
	protected SkinPopupMenu(SkinAPI skin, boolean buildNow) {
		this.skin = skin;
		if (buildNow) buildMenu();
	}

	protected abstract int getItemCount();

	/**
	 * @return the skin menu item id of item i, also its action command
	 */
	protected abstract String getItemName(int i);

	protected abstract ActionListener getItemListener(int i);

	/**
	 * @return true when the item starts a new group of the menu
	 */
	protected boolean isSpecialItem(String name) {
		return false;
	}

	/**
	 * Adds the items, with their skin texts, in index order.
	 */
	protected void buildMenu() {
		for (int i = 0; i < getItemCount(); i++) {
			final String name = getItemName(i);
			if (i > 0 && isSpecialItem(name)) menu.addSeparator();
			final JMenuItem item = skin.getSkin().skinMenu.createMenuItem(name);
			item.addActionListener(getItemListener(i));
			menu.add(item);
			items.add(item);
		}
	}

	public void setCheckedMask(int mask) {
		for (int i = 0; i < items.size(); i++)
			((JMenuItem)items.get(i)).setSelected((mask & (1 << i)) != 0);
	}

	public void setEnabledMask(int mask) {
		for (int i = 0; i < items.size(); i++)
			((JMenuItem)items.get(i)).setEnabled((mask & (1 << i)) != 0);
	}

	/**
	 * Shows the menu for a user at the point of the mouse event.
	 */
	public void showFor(PeerMenuAPI api, int uid, MouseEvent e) {
		showAt(e.getComponent(), e.getX(), e.getY());
	}

	public void showAt(Component c, int x, int y) {
		menu.show(c, x, y);
	}

	public boolean isMenuShowing() {
		return menu.isVisible();
	}
}
