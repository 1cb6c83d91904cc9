/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.Insets;

/**
 * A border of the skin XML: its insets.
 */
public class FrameBorder {
	final Insets insets;

	FrameBorder(Insets insets) {
		this.insets = insets;
	}
}
