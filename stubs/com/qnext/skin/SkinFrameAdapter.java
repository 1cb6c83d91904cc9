/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Empty SkinFrameListener.
 */
public class SkinFrameAdapter implements SkinFrameListener {
	public void windowHidden() {
	}
}
