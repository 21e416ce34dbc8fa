// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NamePreparator {
	private final boolean ignoreCase;
	private final int maxLength;
	private final Set<String> used = new HashSet<String>();

	public NamePreparator(boolean ignoreCase, int maxLength) {
		this.ignoreCase = ignoreCase;
		this.maxLength = maxLength;
	}

	public String makeUniqueByNumber(String name) {
		String result = clip(name, "");
		for (int i = 1; !used.add(ignoreCase ? result.toLowerCase(Locale.ROOT) : result); i++) {
			result = clip(name, "_" + i);
		}
		return result;
	}

	private String clip(String name, String suffix) {
		return name.substring(0, Math.max(0, Math.min(name.length(), maxLength - suffix.length()))) + suffix;
	}
}
