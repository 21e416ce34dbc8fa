// Stand-in for the host application, not product code.
package com.procedural.cityengine.version;

public class Version {
	public static String getVersionString() {
		return "0.0.0";
	}

	public static String getFullVersionString() {
		return "stand-in host 0.0.0";
	}
}
