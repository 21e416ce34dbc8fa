// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.trans;

import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

public class C3DOrigin<T> {
	private final double[] offset;

	public C3DOrigin(double[] offset) {
		this.offset = offset.clone();
	}

	public double[] render2wc(float[] xyz) {
		final double[] result = new double[xyz.length];
		for (int i = 0; i < xyz.length; i++) {
			result[i] = xyz[i] + offset[i % 3];
		}
		return result;
	}

	public Vector3D render2wc(Vector3Df v) {
		return new Vector3D(render2wc(v.c));
	}
}
