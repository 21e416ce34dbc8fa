// Stand-in for the host application, not product code.
package org.corebounce.math;

public class MathUtilities {
	public static double deg2rad(double degrees) {
		return Math.toRadians(degrees);
	}
}
