// Stand-in for the host application, not product code.
package com.esri.lang.cga;

public final class CGABackendInfo {

	public enum SimpleType {
		BOOL, FLOAT, STR
	}

	private CGABackendInfo() {
	}
}
