package qnext.external.services.common.util;

/**
 * Settings that can be overridden from the command line.
 */
public final class PropertyResolver {

	/**
	 * Returns the int system property of that key, or def when it is not set
	 * or not a number.
	 */
	public static int resolveInt(String key, int def) {
		return Integer.getInteger(key, def).intValue();
	}
}
