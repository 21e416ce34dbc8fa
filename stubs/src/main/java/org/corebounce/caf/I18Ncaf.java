// Stand-in for the host application, not product code.
package org.corebounce.caf;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class I18Ncaf {
	private static final Map<Class<?>, Properties> DEFAULTS = new ConcurrentHashMap<>();

	public static String value(Enum<?> key) {
		final String text = DEFAULTS.computeIfAbsent(key.getDeclaringClass(), I18Ncaf::loadDefaults).getProperty(key.name());
		return text != null ? text : flagText(key.name());
	}

	private static Properties loadDefaults(Class<?> cls) {
		final Properties result = new Properties();
		try (InputStream in = cls.getResourceAsStream("/OSGI-INF/l10n/" + cls.getSimpleName() + ".properties")) {
			if (in != null)
				result.load(in);
		} catch (Exception e) {
			// no default texts: keys are flagged
		}
		return result;
	}

	public static String flagText(String text) {
		return "!" + text + "!";
	}

	public static String t(String english) {
		return english;
	}
}
