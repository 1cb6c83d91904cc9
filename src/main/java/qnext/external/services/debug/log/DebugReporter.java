package qnext.external.services.debug.log;

import java.util.logging.Logger;

/**
 * Reports problems found by GUI helpers.
 */
public final class DebugReporter {

	/** How serious a report is. */
	public enum Level {
		WARNING
	}

	/**
	 * Logs the message at the level and returns.
	 * @param flag ignored
	 */
	public static void report(String message, Level level, boolean flag) {
		Logger.getLogger("qnext.external.services.debug.log").log(java.util.logging.Level.parse(level.name()),
				message);
	}
}
