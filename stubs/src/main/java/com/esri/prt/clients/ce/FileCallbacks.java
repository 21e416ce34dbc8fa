// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class FileCallbacks {

	private FileCallbacks() {
	}

	/**
	 * A stream to the file name in the directory, creating missing folders. With IF_NOT_EXISTING
	 * an existing file is kept and the data goes nowhere.
	 */
	public static OutputStream createFileStream(String encoder, AbstractCodecInfo.ContentType contentType, File dir, String name, IPRTDelegate.OpenMode mode)
			throws IOException {
		File file = new File(dir, name);
		if (mode == IPRTDelegate.OpenMode.IF_NOT_EXISTING && file.exists())
			return new NullSeekableOutputStream();
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		return new BufferedFileSeekableOutputStream(file);
	}
}
