// Stand-in for the host application, not product code.
package com.procedural.formats.kmz;

import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

// World coordinates are x east, y up, z south.
public class ToFromWorldPlacemark {
	private final CoordSys cs;

	public ToFromWorldPlacemark(CoordSys cs) {
		this.cs = cs;
	}

	public KML.Placemark fromWC(double[] wc) throws ProjectionException {
		double[] lonLat = cs.toLonLat(wc[0], 0.0 - wc[2]);
		KML.Placemark result = new KML.Placemark();
		result.model.location.lon = lonLat[0];
		result.model.location.lat = lonLat[1];
		result.model.location.altitude = wc[1] * cs.getToMeter();
		return result;
	}
}
