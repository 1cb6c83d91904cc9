/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import javax.swing.border.EmptyBorder;

/**
 * Border with the insets of a skin border.
 */
public class SkinBorder extends EmptyBorder {
	public SkinBorder(FrameBorder border) {
		super(border.insets);
	}
}
