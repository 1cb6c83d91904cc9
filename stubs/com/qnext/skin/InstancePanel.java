/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Panel of a skin frame.
 */
public class InstancePanel extends javax.swing.JPanel implements InstanceQuery {
	public FrameComponent getFrameComponent() {
		return (FrameComponent) getClientProperty(FrameComponent.class);
	}
}
