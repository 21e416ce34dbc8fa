// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

public class CEClientException extends Exception {
	private static final long serialVersionUID = 1L;

	private final CEClient.Status status;

	public CEClientException(CEClient.Status status) {
		super(status.toString());
		this.status = status;
	}

	public CEClient.Status getStatus() {
		return status;
	}
}
