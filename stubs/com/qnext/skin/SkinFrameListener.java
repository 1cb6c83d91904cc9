/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Told when the user closes a skin frame.
 */
public interface SkinFrameListener {
	/** The frame has been hidden by its close button. */
	void windowHidden();
}
