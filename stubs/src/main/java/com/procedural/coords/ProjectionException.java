// Stand-in for the host application, not product code.
package com.procedural.coords;

public class ProjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
