/*
 * Base for events holding an action code fixed at construction; toString prints the short class
 * name, then the describe() text in single quotes.
 */
package qnext.peernode.video;

import qnext.external.services.util.lang.ClassNameFormatter;

public abstract class AVCEvent {

	protected final int action;

	AVCEvent(int action) {
		this.action = action;
	}

	public final int getAction() {
		return action;
	}

	@Override
	public String toString() {

		return ClassNameFormatter.shortName(getClass()) + " '" + describe() + '\'';
	}

	/**
	 * Package-private, like the constructor, so only classes in this package can subclass it.
	 */
	abstract String describe();
}
