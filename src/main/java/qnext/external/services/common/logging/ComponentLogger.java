package qnext.external.services.common.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs by area through one java.util.logging Logger per area, named
 * <code>&lt;tag&gt;.&lt;area&gt;</code>. They all print through one console
 * handler of the tag's logger, whose level (<code>&lt;tag&gt;.level</code>,
 * INFO by default) they inherit. Debug is FINE, trace FINER.
 */
public class ComponentLogger {

	private final LogConfiguration config;
	/** area to its Logger; holding them keeps their settings */
	private final Map loggers = new HashMap();

	/**
	 * @param tag the name of the parent logger
	 * @param components the areas that are logged
	 * @param config the level and the switches
	 */
	public ComponentLogger(String tag, String[] components, LogConfiguration config) {
		this.config = config;
		Logger parent = Logger.getLogger(tag);
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		parent.addHandler(handler);
		parent.setUseParentHandlers(false);
		try {
			parent.setLevel(Level.parse(config.getValue("level", "INFO")));
		} catch (IllegalArgumentException e) {
			parent.setLevel(Level.INFO);
		}
		for (int i = 0; i < components.length; i++) {
			loggers.put(components[i], Logger.getLogger(tag + '.' + components[i]));
		}
	}

	/**
	 * Returns the switch key as set to "true" or "false", or def when unset.
	 */
	public boolean getBoolean(String key, boolean def) {
		return Boolean.valueOf(config.getValue(key, String.valueOf(def)).trim()).booleanValue();
	}

	private void log(String area, Level level, String msg, Throwable t) {
		Logger logger = (Logger) loggers.get(area);
		logger.logp(level, logger.getName(), null, msg, t);
	}

	public void warn(String area, String msg, Throwable t) {
		log(area, Level.WARNING, msg, t);
	}

	public void error(String area, String msg, Throwable t) {
		log(area, Level.SEVERE, msg, t);
	}

	public void info(String area, String msg, boolean flag) {
		log(area, Level.INFO, msg, null);
	}

	public void trace(String area, String msg, boolean flag) {
		log(area, Level.FINER, msg, null);
	}

	public void debug(String area, String msg) {
		log(area, Level.FINE, msg, null);
	}

	/**
	 * Tells whether debug text for the area would be printed.
	 */
	public boolean isLoggable(String area) {
		return ((Logger) loggers.get(area)).isLoggable(Level.FINE);
	}
}
