/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * A skin lookup failed.
 */
public class SkinException extends Exception {
	public SkinException(String message) {
		super(message);
	}
}
