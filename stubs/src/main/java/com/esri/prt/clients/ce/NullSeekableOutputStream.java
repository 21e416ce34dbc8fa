// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.io.OutputStream;

/** Discards everything written to it. */
public class NullSeekableOutputStream extends OutputStream {

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
