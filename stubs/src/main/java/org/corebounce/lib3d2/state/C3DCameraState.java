// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.state;

import org.corebounce.math.Vector3D;

public class C3DCameraState {
	public boolean perspective;
	private final String name;
	private final double[] translateWC;
	private final double[] poiWC;
	private final double angleOfView;

	public C3DCameraState(String name, boolean perspective, double[] translateWC, double[] poiWC, double angleOfView) {
		this.name = name;
		this.perspective = perspective;
		this.translateWC = translateWC.clone();
		this.poiWC = poiWC.clone();
		this.angleOfView = angleOfView;
	}

	public String getName() {
		return name;
	}

	public double[] getTranslateWC() {
		return translateWC.clone();
	}

	public double[] getPoIWC() {
		return poiWC.clone();
	}

	public double getAngleOfView() {
		return angleOfView;
	}

	public Vector3D getViewUpVector() {
		return new Vector3D(new double[] { 0, 1, 0 });
	}
}
