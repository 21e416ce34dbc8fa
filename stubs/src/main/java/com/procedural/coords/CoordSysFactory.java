// Stand-in for the host application, not product code.
package com.procedural.coords;

public class CoordSysFactory {
	private static final CoordSys NULL_PROJECTION = new CoordSys("", "", 1.0);

	public static CoordSys getNullProjection() {
		return NULL_PROJECTION;
	}

	// For example ("EPSG", "32632", 1.0); the projection comes from proj4j.
	public static CoordSys create(String authority, String code, double toMeter) {
		return new CoordSys(authority, code, toMeter);
	}
}
