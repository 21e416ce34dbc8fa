// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.io.File;

import org.eclipse.core.runtime.IPath;

public class TextUtilities {
	public static String stripFileExtension(String name) {
		final int dot = extensionDot(name);
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getFileExtensionWithoutDot(String name) {
		final int dot = extensionDot(name);
		return dot < 0 ? null : name.substring(dot + 1);
	}

	public static String getFileNameWithoutExtension(String name) {
		return stripFileExtension(new File(name).getName());
	}

	public static String getFileNameWithoutExtension(File file) {
		return stripFileExtension(file.getName());
	}

	private static int extensionDot(String name) {
		final int dot = name.lastIndexOf('.');
		return dot > Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) ? dot : -1;
	}

	public static String cleanForIdNoDots(String name) {
		final StringBuilder result = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			result.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
			result.insert(0, '_');
		}
		return result.toString();
	}

	public static String repeat(char c, int count) {
		return count <= 0 ? "" : String.valueOf(c).repeat(count);
	}

	public static String toString(IPath path) {
		return path == null ? null : path.toString();
	}
}
