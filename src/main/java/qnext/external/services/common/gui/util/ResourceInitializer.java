package qnext.external.services.common.gui.util;

import com.qnext.skin.FrameBorder;
import com.qnext.skin.Skin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import qnext.services.api.PeerMenuAPI;

/**
 * Shared GUI resources: event thread posting, avatars, skin colours and borders, desktop area.
 */
public final class ResourceInitializer {

	/** Generated avatars by uid and size class */
	private static Hashtable avatars;

	/**
	 * Creates the shared resources once; later calls do nothing.
	 */
	public static synchronized void load() {
		if (null == avatars) avatars = new Hashtable();
	}

	/**
	 * Posts the runnable to the event dispatch thread, also when called on it.
	 */
	public static void runOnEventThread(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Returns the user's avatar: a head and shoulders on a colour of the user's own.
	 * @param api the host API
	 * @param uid the user
	 * @param sizeClass 0 compact (16 pixels), 1 expanded (32), 2 large (64)
	 * @return the avatar, never null
	 */
	public static Icon getAvatarIcon(PeerMenuAPI api, int uid, int sizeClass) {
		load();
		final Integer key = Integer.valueOf(uid * 3 + sizeClass);
		synchronized (avatars) {
			ImageIcon icon = (ImageIcon) avatars.get(key);
			if (null == icon) {
				final int size = 16 << sizeClass;
				final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				final Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.getHSBColor(uid * 0.618f, 0.5f, 0.8f));
				g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
				g.setColor(Color.WHITE);
				g.fillOval(size / 3, size / 6, size / 3, size / 3);
				g.fillOval(size / 6, size / 2, size * 2 / 3, size * 2 / 3);
				g.dispose();
				icon = new ImageIcon(image);
				avatars.put(key, icon);
			}
			return icon;
		}
	}

	/**
	 * @return the skin's colour for key, null when the skin has none
	 */
	public static Color getColor(Skin skin, String key) {
		return skin.findColor(key);
	}

	/**
	 * @return the skin's border of that name, null when the skin has none
	 */
	public static FrameBorder loadFrameBorder(Skin skin, String name) {
		return skin.findBorder(name);
	}

	/**
	 * Returns the usable desktop area as edge coordinates: top, left, bottom and right.
	 */
	public static Insets getContentInsets() {
		final Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		return new Insets(b.y, b.x, b.y + b.height, b.x + b.width);
	}
}
