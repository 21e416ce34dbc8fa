// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

/** Dataset paths look like \Dataset\Name; datasets at the root have the parent path "". */
public abstract class AbstractDatasetInfo implements IDatasetInfo {
	private static final String SEPARATOR = "\\";

	public static String getName(String path) {
		return path.substring(path.lastIndexOf(SEPARATOR) + 1);
	}

	public static String getParentPath(String path) {
		final int i = path.lastIndexOf(SEPARATOR);
		return i > 0 ? path.substring(0, i) : "";
	}

	public static String createPath(String[] segments) {
		final StringBuilder result = new StringBuilder();
		for (String segment : segments) {
			for (String part : segment.split("\\\\"))
				if (!part.isEmpty())
					result.append(SEPARATOR).append(part);
		}
		return result.toString();
	}
}
