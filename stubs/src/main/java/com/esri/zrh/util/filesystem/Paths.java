// Stand-in for the host application, not product code.
package com.esri.zrh.util.filesystem;

import java.nio.file.InvalidPathException;

public class Paths {
	/**
	 * A path this platform takes whose names are also valid on the host's other platforms: no
	 * control characters, none of &lt;&gt;"|?* and ':' only after a drive letter.
	 */
	public static boolean isValidPath(String path) {
		if (path == null || path.isEmpty() || path.chars().anyMatch(c -> c < 32 || "<>\"|?*".indexOf(c) >= 0)
				|| path.lastIndexOf(':') > (path.matches("^[A-Za-z]:.*") ? 1 : -1))
			return false;
		try {
			return java.nio.file.Paths.get(path) != null;
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
