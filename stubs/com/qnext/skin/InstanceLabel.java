/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Text label of a skin frame.
 */
public class InstanceLabel extends javax.swing.JLabel implements InstanceQuery {
	public FrameComponent getFrameComponent() {
		return (FrameComponent) getClientProperty(FrameComponent.class);
	}
}
