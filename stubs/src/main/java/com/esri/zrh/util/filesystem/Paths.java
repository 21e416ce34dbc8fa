// Stand-in for the host application, not product code.
package com.esri.zrh.util.filesystem;

import java.nio.file.InvalidPathException;

public class Paths {
	public static boolean isValidPath(String path) {
		try {
			return path != null && !path.isEmpty() && java.nio.file.Paths.get(path) != null;
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
