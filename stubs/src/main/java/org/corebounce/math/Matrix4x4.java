// Stand-in for the host application, not product code.
package org.corebounce.math;

public class Matrix4x4 {
	public static final double[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
}
