// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BufferedFileSeekableOutputStream extends BufferedOutputStream {

	public BufferedFileSeekableOutputStream(File file) throws IOException {
		super(new FileOutputStream(file));
	}
}
