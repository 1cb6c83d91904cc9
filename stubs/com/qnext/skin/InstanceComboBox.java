/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Combo box of a skin frame.
 */
public class InstanceComboBox extends javax.swing.JComboBox implements InstanceQuery {
	public FrameComponent getFrameComponent() {
		return (FrameComponent) getClientProperty(FrameComponent.class);
	}
}
