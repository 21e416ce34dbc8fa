// Stand-in for the host application, not product code.
package com.procedural.cga;

// The stand-in engine computes no occlusion, so there is nothing to invalidate.
public class OcclusionHandles {
	private static final OcclusionHandles INSTANCE = new OcclusionHandles();

	public static OcclusionHandles getInstance() {
		return INSTANCE;
	}

	public void invalidateAll() {
	}
}
