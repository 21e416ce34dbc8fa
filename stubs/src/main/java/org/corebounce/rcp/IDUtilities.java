// Stand-in for the host application, not product code.
package org.corebounce.rcp;

public class IDUtilities {
	public static String id(Class<?> cls) {
		return cls.getPackageName();
	}
}
