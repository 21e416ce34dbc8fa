// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

/** A compiled rule file, known by its workspace path. */
public class RuleFile {
	private final String path;

	public RuleFile(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
