// Stand-in for the host application, not product code.
package com.esri.filegdb;

public class GeodatabaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public int fgdbErrorCode;

	public GeodatabaseException(String message) {
		super(message);
	}

	public GeodatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
