package qnext.external.services.common.logging;

/**
 * Source of the log level and switches of one tag: the system properties
 * <code>&lt;tag&gt;.&lt;key&gt;</code>, e.g. <code>-DAVC.level=FINE</code> or
 * <code>-DAVC.LogGui=true</code>.
 */
public class LogConfiguration {

	private final String tag;

	public LogConfiguration(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the value set for key, or def.
	 */
	String getValue(String key, String def) {
		return System.getProperty(tag + '.' + key, def);
	}
}
