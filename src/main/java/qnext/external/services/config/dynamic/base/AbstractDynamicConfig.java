package qnext.external.services.config.dynamic.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a configuration held as a map of keys to values. Each new value is
 * offered to <code>applyConfig</code> before it is stored.
 */
public abstract class AbstractDynamicConfig {

	private Map values;

	/**
	 * @param initial the starting keys and values; the map is copied
	 */
	protected AbstractDynamicConfig(Map initial) {
		values = new HashMap(initial);
	}

	/**
	 * Converts text to a value of the default value's type (a type with a
	 * String constructor, such as Integer).
	 * @return the converted value, or defaultValue when the text does not fit
	 */
	protected Object parseValue(String text, Object defaultValue) {
		try {
			return defaultValue.getClass().getConstructor(String.class).newInstance(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Stores a value under key; new keys are allowed.
	 * @throws ConfigException when applyConfig rejects the changed configuration,
	 *         which then stays as it was
	 */
	protected void setValue(Object key, Object value) throws ConfigException {
		Map config = new HashMap(values);
		config.put(key, value);
		applyConfig(config);
		values = config;
	}

	/**
	 * Applies a changed configuration.
	 * @throws ConfigException to reject it
	 */
	protected abstract void applyConfig(Map config) throws ConfigException;

	/**
	 * Returns the Integer stored under key as an int.
	 */
	public int getInt(String key) {
		return ((Integer) values.get(key)).intValue();
	}
}
