package qnext.external.services.common.errors;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports errors that the caller handles by going on.
 */
public final class ErrorHandler {

	/** How serious a reported error is. */
	public enum ErrorLevel {
		DEFAULT
	}

	/**
	 * Logs the error with its stack trace and returns.
	 */
	public static void handleError(Throwable t, ErrorLevel level) {
		Logger.getLogger("qnext.external.services.common.errors").log(Level.WARNING,
				"Error (" + level + "): " + t, t);
	}
}
