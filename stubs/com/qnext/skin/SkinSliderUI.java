/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Look of the skin sliders.
 */
public class SkinSliderUI extends BasicSliderUI {
	public SkinSliderUI(JSlider slider) {
		super(slider);
	}
}
