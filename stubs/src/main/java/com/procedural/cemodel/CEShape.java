// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IDerivable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.C3DOrigin;

// A start shape of a layer: footprint points as world x, y, z triples, attributes (also served by the
// model's attribute map), and the reports and errors generating it gives.
public class CEShape implements IDerivable, ICEModelProvider, IC3DObject {
	public String name;
	public UUID uuid = UUID.randomUUID();
	public final CEModel model;
	public final CELayer layer;
	public final List<double[]> footprint = new ArrayList<>();
	public final Map<String, Object> attributes = new LinkedHashMap<>();
	public final Map<String, Object> reports = new LinkedHashMap<>();
	public final List<String> errors = new ArrayList<>();

	public CEShape(CEModel model, CELayer layer, String name) {
		this.model = model;
		this.layer = layer;
		this.name = name;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public int getSubObjId() {
		return -1;
	}

	@Override
	public String getLabel(Object context) {
		return name;
	}

	@Override
	public Object getContainer() {
		return layer;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox result = new C3DBoundingBox();
		for (double[] p : footprint)
			result.add(p[0], p[1], p[2]);
		return result;
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return model.getOrigin();
	}

	@Override
	public CEModel getModel() {
		return model;
	}

	@Override
	public String toString() {
		return name;
	}
}
