// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.util.LinkedHashMap;

/** The "/enc/..." attributes a delegate adds for one shape, in insertion order. */
public class MegaMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void add(String key, Object value) {
		put(key, value);
	}
}
