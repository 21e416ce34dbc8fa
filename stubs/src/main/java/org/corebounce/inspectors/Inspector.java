// Stand-in for the host application, not product code.
package org.corebounce.inspectors;

import java.io.File;

public class Inspector {
	public static void preventPolling(File file) {
		// the stand-in host has no inspector that polls files
	}

	public static void allowPolling(File file) {
		// the stand-in host has no inspector that polls files
	}
}
