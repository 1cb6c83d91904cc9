package qnext.external.services.config.dynamic.base;

/**
 * Thrown when a configuration value is rejected.
 */
public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
