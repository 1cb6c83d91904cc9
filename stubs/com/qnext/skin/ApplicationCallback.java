/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

/**
 * Receives the actions of the components of a skin frame or dialog.
 */
public interface ApplicationCallback {
	/**
	 * @param c the component that fired the action
	 * @param instructions "action", the module, the token and the tag of the component
	 * @param lastIndex the last valid index of instructions
	 */
	void parseAction(InstanceQuery c, String[] instructions, int lastIndex);
}
