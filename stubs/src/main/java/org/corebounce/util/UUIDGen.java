// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.util.UUID;

public class UUIDGen {
	public static UUID newUUID() {
		return UUID.randomUUID();
	}
}
