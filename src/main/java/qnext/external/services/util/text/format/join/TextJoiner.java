package qnext.external.services.util.text.format.join;

/**
 * Joins text parts.
 */
public final class TextJoiner {

	/**
	 * Concatenates the three parts in order; a null part becomes "null".
	 */
	public static String join(String a, String b, String c) {
		return a + b + c;
	}
}
