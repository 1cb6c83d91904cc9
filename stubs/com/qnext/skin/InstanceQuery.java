/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * A component built from the skin XML.
 */
public interface InstanceQuery {
	/** @return the skin data of the component */
	FrameComponent getFrameComponent();
}
