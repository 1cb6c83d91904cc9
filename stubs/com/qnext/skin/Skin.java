/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.RootPaneContainer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The loaded skin: strings, images, sounds, colours, borders, menu items and frames of every
 * skin XML loaded so far. One skin per process, so the tables are shared.
 */
public class Skin {
	/** Elements of the loaded XML by "kind:id"; images by "icon:id" */
	private static final Hashtable defs = new Hashtable();

	public final SkinMenu skinMenu = new SkinMenu();

	/**
	 * Merges the definitions of a skin XML: the children of its root, each with an id.
	 * Templates and dialogs are kept as frames.
	 * @param xml the XML file
	 * @param loader loads the images
	 * @param dir resource folder of the images
	 */
	public static void load(URL xml, ClassLoader loader, String dir) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(xml.toString()).getDocumentElement();
		for (Node n = root.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			String kind = e.getTagName(), id = e.getAttribute("id");
			if (kind.equals("template") || kind.equals("dialog")) kind = "frame";
			defs.put(kind + ':' + id, e);
			URL image = kind.equals("image") ? loader.getResource(dir + '/' + e.getAttribute("file")) : null;
			if (null != image) defs.put("icon:" + id, new ImageIcon(image));
		}
	}

	static Element find(String kind, String id) {
		return (Element) defs.get(kind + ':' + id);
	}

	private static String attribute(String kind, String id, String name) {
		Element e = find(kind, id);
		return null == e ? null : e.getAttribute(name);
	}

	/** @return the image, null when not listed or its file is missing */
	public static ImageIcon findImage(String key) {
		return (ImageIcon) defs.get("icon:" + key);
	}

	/** @return true when the skin lists the sound */
	public static boolean hasSound(String key) {
		return null != find("sound", key);
	}

	/** @return the text, null when missing */
	public String findStringTableEntry(String key) {
		return attribute("string", key, "text");
	}

	public String findStringTableEntry(String key, boolean flag) {
		return findStringTableEntry(key);
	}

	/** @return the colour ("#rrggbb"), null when not listed */
	public Color findColor(String key) {
		String value = attribute("color", key, "value");
		return null == value ? null : Color.decode(value);
	}

	/** @return the border (insets "top,left,bottom,right"), null when not listed */
	public FrameBorder findBorder(String key) {
		String value = attribute("border", key, "insets");
		if (null == value) return null;
		String[] v = value.split(",");
		return new FrameBorder(new Insets(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
				Integer.parseInt(v[2]), Integer.parseInt(v[3])));
	}

	/**
	 * Records a state flag "Flag=value" on the target's content pane (client property Flag). A
	 * check box registered under the flag's name shows the value; a flag set true shows or hides
	 * the components that name it.
	 * @param target a SkinFrame or SkinDialog
	 */
	public void performStateAction(Window target, String state) {
		SkinWindow pane = (SkinWindow) ((RootPaneContainer) target).getContentPane();
		int i = state.indexOf('=');
		String flag = state.substring(0, i), value = state.substring(i + 1);
		pane.putClientProperty(flag, value);
		if ("true".equals(value)) pane.applyState(flag);
		InstanceQuery box = pane.findComponent(flag, InstanceCheckBox.class);
		if (null != box) ((InstanceCheckBox) box).setSelected(Boolean.valueOf(value).booleanValue());
	}
}
