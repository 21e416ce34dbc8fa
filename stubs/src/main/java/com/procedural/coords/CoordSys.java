// Stand-in for the host application, not product code.
package com.procedural.coords;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordSys {
	private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

	private final String authority;
	private final String code;
	private final double toMeter;
	private final CoordinateTransform toWGS84;

	CoordSys(String authority, String code, double toMeter) {
		this.authority = authority;
		this.code = code;
		this.toMeter = toMeter;
		if (authority.isEmpty()) {
			toWGS84 = null;
		} else {
			CRSFactory crs = new CRSFactory();
			toWGS84 = new CoordinateTransformFactory().createTransform(crs.createFromName(authority + ":" + code), crs.createFromName("EPSG:4326"));
		}
	}

	public String getAuthority() {
		return authority;
	}

	public String getCode() {
		return code;
	}

	public double getToMeter() {
		return toMeter;
	}

	// Projected (easting, northing) to {lon, lat} in degrees; the null projection maps metres around lon/lat 0/0.
	public double[] toLonLat(double easting, double northing) throws ProjectionException {
		if (toWGS84 == null)
			return new double[] { easting * toMeter / METERS_PER_DEGREE, northing * toMeter / METERS_PER_DEGREE };
		try {
			ProjCoordinate out = toWGS84.transform(new ProjCoordinate(easting, northing), new ProjCoordinate());
			return new double[] { out.x, out.y };
		} catch (RuntimeException e) {
			throw new ProjectionException("Cannot unproject " + easting + ", " + northing + " from " + this, e);
		}
	}

	@Override
	public String toString() {
		return authority.isEmpty() ? "null projection" : authority + ":" + code;
	}
}
