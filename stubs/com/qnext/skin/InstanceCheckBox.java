/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Check box of a skin frame.
 */
public class InstanceCheckBox extends javax.swing.JCheckBox implements InstanceQuery {
	public FrameComponent getFrameComponent() {
		return (FrameComponent) getClientProperty(FrameComponent.class);
	}
}
