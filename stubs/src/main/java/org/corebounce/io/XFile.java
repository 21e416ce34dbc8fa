// Stand-in for the host application, not product code.
package org.corebounce.io;

import java.io.File;

public class XFile extends File {
	private static final long serialVersionUID = 1L;

	private XFile(String path) {
		super(path);
	}

	public static XFile get(File file) {
		return file instanceof XFile ? (XFile) file : new XFile(file.getPath());
	}

	public static File getFile(XFile file) {
		return new File(file.getPath());
	}
}
