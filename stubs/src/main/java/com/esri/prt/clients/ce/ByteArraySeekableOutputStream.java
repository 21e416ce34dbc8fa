// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.io.ByteArrayOutputStream;

public class ByteArraySeekableOutputStream extends ByteArrayOutputStream {

	public ByteArraySeekableOutputStream(int initialSize) {
		super(initialSize);
	}

	public byte[] getWrittenBytes() {
		return toByteArray();
	}
}
