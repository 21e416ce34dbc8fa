// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.state;

public class C3DLightState {
	public double lightInt = 1.0;
	public double ambientInt = 0.5;
	public double shadowAtt = 0.5;
	public double ssaoAtt = 0.5;
	public double ssaoRadius = 1.0;
	public SSAOSamples ssaoSamples = SSAOSamples.S16;

	public double getLightInt() {
		return lightInt;
	}

	public double getAmbientInt() {
		return ambientInt;
	}

	public double getShadowAtt() {
		return shadowAtt;
	}

	public enum SSAOSamples {
		S8(8), S16(16), S32(32);

		private final int count;

		SSAOSamples(int count) {
			this.count = count;
		}

		public int toInt() {
			return count;
		}
	}
}
