// Stand-in for the host application, not product code.
package org.corebounce.io;

import java.util.Map;

public class MIME {
	private static final Map<String, String[]> EXTENSIONS = Map.of("application/abc", new String[] { "abc" });

	public static String[] getExtensionsForWithoutDot(String mimeType) {
		final String[] result = EXTENSIONS.get(mimeType);
		return result == null ? new String[0] : result.clone();
	}
}
