// Stand-in for the host application, not product code.
package com.procedural.coords;

// World coordinates are x east, y up, z south; the scene's projection gives the longitude/latitude.
public class ToFromWorldLonLatList {
	private final CoordSys cs;

	public ToFromWorldLonLatList(CoordSys cs) {
		this.cs = cs;
	}

	// wc holds x, y, z triples
	public LonLatList fromWC(double[] wc) throws ProjectionException {
		int n = wc.length / 3;
		double[] lons = new double[n];
		double[] lats = new double[n];
		for (int i = 0; i < n; i++) {
			double[] ll = cs.toLonLat(wc[i * 3], 0.0 - wc[i * 3 + 2]);
			lons[i] = ll[0];
			lats[i] = ll[1];
		}
		return new LonLatList(lons, lats);
	}
}
