// Stand-in for the host application, not product code.
package org.corebounce.math;

public class Vector3D {
	public final double[] c;

	public Vector3D() {
		c = new double[3];
	}

	public Vector3D(double[] xyz) {
		c = new double[] { xyz[0], xyz[1], xyz[2] };
	}

	public Vector3D addEq(Vector3D v) {
		for (int i = 0; i < 3; i++) {
			c[i] += v.c[i];
		}
		return this;
	}

	public Vector3D negate(Vector3D result) {
		if (result == null) {
			result = new Vector3D();
		}
		for (int i = 0; i < 3; i++) {
			result.c[i] = -c[i];
		}
		return result;
	}
}
