/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * A combo box entry of the skin XML: display text and value.
 */
public class FrameItem {
	private final String text;
	private final int value;

	FrameItem(String text, int value) {
		this.text = text;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return text;
	}
}
