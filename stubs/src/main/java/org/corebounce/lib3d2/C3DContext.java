// Stand-in for the host application, not product code.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.state.C3DCameraState;

public class C3DContext {
	private final C3DCameraState camera;
	private final boolean lighted;
	private final boolean shadows;
	private final boolean ssao;

	public C3DContext(C3DCameraState camera, boolean lighted, boolean shadows, boolean ssao) {
		this.camera = camera;
		this.lighted = lighted;
		this.shadows = shadows;
		this.ssao = ssao;
	}

	public C3DCameraState getCamera() {
		return camera;
	}

	public boolean isLighted() {
		return lighted;
	}

	public boolean hasShadows() {
		return shadows;
	}

	public boolean hasSSAO() {
		return ssao;
	}
}
