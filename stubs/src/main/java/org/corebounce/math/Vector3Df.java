// Stand-in for the host application, not product code.
package org.corebounce.math;

public class Vector3Df {
	public final float[] c;

	public Vector3Df(double x, double y, double z) {
		c = new float[] { (float) x, (float) y, (float) z };
	}

	public Vector3Df(double[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}

	public Vector3Df normalize() {
		final double length = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
		if (length > 0) {
			for (int i = 0; i < 3; i++) {
				c[i] /= length;
			}
		}
		return this;
	}
}
