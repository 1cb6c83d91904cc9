/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Content pane of a skin frame or dialog: builds components from the skin XML, keeps them by name
 * and sends their actions to the callback.
 */
public class SkinWindow extends javax.swing.JPanel implements ActionListener {
	private final Hashtable registry = new Hashtable();
	private ApplicationCallback callback;

	public SkinWindow() {
		super(new BorderLayout());
	}

	/** @return the skin frame that holds the component, null outside one */
	public static SkinFrame getSkinFrame(Component c) {
		return (SkinFrame) SwingUtilities.getAncestorOfClass(SkinFrame.class, c);
	}

	/** @return the component registered under name if it is of the type, else null */
	public InstanceQuery findComponent(String name, Class type) {
		Object c = registry.get(name);
		return type.isInstance(c) ? (InstanceQuery) c : null;
	}

	public void resizeComponents() {
		revalidate();
		repaint();
	}

	public void setSizeable(boolean sizeable) {
		getSkinFrame(this).setResizable(sizeable);
	}

	void setCallback(ApplicationCallback callback) {
		this.callback = callback;
	}

	/**
	 * Builds the components described by the child elements into a container. The element name
	 * is the class (Panel, Image, Label, ToolIcon, Slider, ComboBox, CheckBox; Item = a FrameItem
	 * of the enclosing combo box); attributes: id (registered as prefix + id + suffix), text, at
	 * (BorderLayout position), w and h (preferred size), layout of a panel (border, flow or grid with
	 * cols), action ("module/token", sent to the callback), and shownIn / hiddenIn (state flags, set
	 * true, that show / hide it).
	 */
	void build(Element parent, Container into, String prefix, String suffix) {
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			String type = e.getTagName(), text = e.getAttribute("text"), layout = e.getAttribute("layout");
			if (type.equals("Item")) {
				((JComboBox) into).addItem(new FrameItem(text, Integer.parseInt(e.getAttribute("value"))));
				continue;
			}
			JComponent c = type.equals("Panel") ? new InstancePanel() : type.equals("Image") ? new InstanceImage()
					: type.equals("Label") ? new InstanceLabel() : type.equals("ToolIcon") ? new InstanceToolIcon()
					: type.equals("Slider") ? new InstanceSlider() : type.equals("ComboBox") ? new InstanceComboBox()
					: (JComponent) new InstanceCheckBox();
			if (c instanceof JLabel) ((JLabel) c).setText(text);
			if (c instanceof AbstractButton) ((AbstractButton) c).setText(text);
			if (c instanceof InstancePanel)
				c.setLayout(layout.equals("flow") ? new FlowLayout(FlowLayout.CENTER, 2, 0)
						: layout.equals("grid") ? new GridLayout(0, Integer.parseInt(e.getAttribute("cols")), 4, 4)
						: (LayoutManager) new BorderLayout());
			if (e.hasAttribute("w"))
				c.setPreferredSize(new Dimension(Integer.parseInt(e.getAttribute("w")),
						Integer.parseInt(e.getAttribute("h"))));
			String name = prefix + e.getAttribute("id") + suffix;
			c.putClientProperty(FrameComponent.class, new FrameComponent(name));
			c.putClientProperty("shownIn", e.getAttribute("shownIn").split(" "));
			c.putClientProperty("hiddenIn", e.getAttribute("hiddenIn").split(" "));
			registry.put(name, c);
			build(e, c, prefix, suffix);
			if (e.hasAttribute("action")) {
				if (c instanceof AbstractButton) {
					((AbstractButton) c).setActionCommand(e.getAttribute("action"));
					((AbstractButton) c).addActionListener(this);
				}
				else {
					((JComboBox) c).setActionCommand(e.getAttribute("action"));
					((JComboBox) c).addActionListener(this);
				}
			}
			into.add(c, e.hasAttribute("at") ? e.getAttribute("at") : null);
		}
	}

	/** A state flag set true shows the components whose shownIn names it, hides those whose hiddenIn does. */
	void applyState(String flag) {
		for (Iterator i = registry.values().iterator(); i.hasNext();) {
			JComponent c = (JComponent) i.next();
			if (Arrays.asList((String[]) c.getClientProperty("shownIn")).contains(flag)) c.setVisible(true);
			if (Arrays.asList((String[]) c.getClientProperty("hiddenIn")).contains(flag)) c.setVisible(false);
		}
	}

	/** Forgets the components inside the container. */
	void unregister(Container container) {
		for (Iterator i = registry.values().iterator(); i.hasNext();) {
			if (SwingUtilities.isDescendingFrom((Component) i.next(), container)) i.remove();
		}
	}

	/** Calls the callback with {"action", module, token, tag}, the token never split. */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		int i = action.indexOf('/');
		InstanceQuery c = (InstanceQuery) e.getSource();
		if (null != callback)
			callback.parseAction(c, new String[] {"action", action.substring(0, i), action.substring(i + 1),
					c.getFrameComponent().getTag()}, 3);
	}
}
