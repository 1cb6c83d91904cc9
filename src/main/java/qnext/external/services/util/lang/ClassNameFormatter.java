package qnext.external.services.util.lang;

/**
 * Short class names for log and toString text.
 */
public final class ClassNameFormatter {

	/**
	 * Returns the class name without its package; a nested class keeps the
	 * <code>Outer$Inner</code> form.
	 */
	public static String shortName(Class c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
