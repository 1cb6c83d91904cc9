/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Slider of a skin frame; its UI is a SkinSliderUI.
 */
public class InstanceSlider extends javax.swing.JSlider implements InstanceQuery {
	public FrameComponent getFrameComponent() {
		return (FrameComponent) getClientProperty(FrameComponent.class);
	}

	public void updateUI() {
		setUI(new SkinSliderUI(this));
	}
}
