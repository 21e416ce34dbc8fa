// Stand-in for the host application, not product code.
package org.corebounce.util;

public class SystemInfo {
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
