// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

public abstract class AbstractCallbacks {

	public enum CoordSelector {
		LAYER_X, LAYER_Y, LAYER_Z
	}
}
