// Stand-in for the host application, not product code.
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class IOUtilities {
	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static byte[] readFully(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void delete(File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (final File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static String createBase64URI(String mimeType, byte[] data) {
		return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data);
	}

	public static String createBase64URI(String mimeType, File file) throws IOException {
		return createBase64URI(mimeType, readFully(file));
	}
}
