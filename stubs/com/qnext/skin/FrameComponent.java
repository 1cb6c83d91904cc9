/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.util.Hashtable;

/**
 * Skin data of a built component: its instance name and the properties put on it.
 */
public class FrameComponent {
	private final String tag;
	private final Hashtable properties = new Hashtable();

	FrameComponent(String tag) {
		this.tag = tag;
	}

	/** @return the name the component is registered under */
	public String getTag() {
		return tag;
	}

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}
}
