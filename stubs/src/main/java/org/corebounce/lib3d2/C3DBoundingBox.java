// Stand-in for the host application, not product code.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DBoundingBox {
	private final float[] min = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY };
	private final float[] max = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };

	public void add(double x, double y, double z) {
		final double[] p = { x, y, z };
		for (int i = 0; i < 3; i++) {
			min[i] = (float) Math.min(min[i], p[i]);
			max[i] = (float) Math.max(max[i], p[i]);
		}
	}

	public void add(C3DBoundingBox box) {
		if (box != null && !box.isEmpty()) {
			add(box.min[0], box.min[1], box.min[2]);
			add(box.max[0], box.max[1], box.max[2]);
		}
	}

	private boolean isEmpty() {
		return min[0] > max[0];
	}

	private float center(int i) {
		return isEmpty() ? 0 : (min[i] + max[i]) / 2;
	}

	public float getCenterX() {
		return center(0);
	}

	public float getCenterZ() {
		return center(2);
	}

	public float getMinY() {
		return isEmpty() ? 0 : min[1];
	}

	public Vector3Df getCenter() {
		return new Vector3Df(center(0), center(1), center(2));
	}
}
