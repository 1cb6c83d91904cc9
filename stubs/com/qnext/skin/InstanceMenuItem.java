/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Menu item built by the skin menu.
 */
public class InstanceMenuItem extends javax.swing.JMenuItem {
	public InstanceMenuItem(String text) {
		super(text);
	}
}
