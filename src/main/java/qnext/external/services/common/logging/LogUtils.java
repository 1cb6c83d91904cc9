package qnext.external.services.common.logging;

import java.io.File;
import java.util.Collection;

/**
 * Text and folder helpers for logging.
 */
public final class LogUtils {

	/**
	 * Formats a collection as one line starting with the label, e.g.
	 * <code>label: [a, b]</code>. Only mode 1 exists.
	 */
	public static String formatCollection(String label, Collection c, int mode) {
		return label + ": " + c;
	}

	/**
	 * Returns the log folder (kind 1, the only kind): <code>logs</code> in the
	 * user's home, created when absent, without a trailing separator.
	 */
	public static String getDirectory(int kind) {
		File dir = new File(System.getProperty("user.home"), "logs");
		dir.mkdirs();
		return dir.getPath();
	}
}
