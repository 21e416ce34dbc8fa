// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cga.CETransientLayerSource;

// A terrain layer stands for its ground; its derivable is a transient shape covering the layer's footprint.
public class CEAttributeLayer<T> extends CELayer {
	public boolean terrain;

	public CEAttributeLayer(String name, boolean terrain) {
		super(name);
		this.terrain = terrain;
	}

	public boolean isTerrainLayer() {
		return terrain;
	}

	public IDerivable createDerivable(String name) {
		return new CETransientLayerSource(this, getLabel() + "_" + name);
	}
}
