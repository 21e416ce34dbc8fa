// Stand-in for the host application, not product code.
package com.procedural.coords;

public class LonLatList {
	private final double[] lons;
	private final double[] lats;

	public LonLatList(double[] lons, double[] lats) {
		this.lons = lons;
		this.lats = lats;
	}

	public double[] getLons() {
		return lons;
	}

	public double[] getLats() {
		return lats;
	}

	public int size() {
		return lons.length;
	}
}
