// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.procedural.ceexport.IExportable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CELayer implements IExportable {
	public String name;
	public UUID uuid = UUID.randomUUID();
	public boolean visible = true;
	public final List<CEShape> shapes = new ArrayList<>();

	public CELayer(String name) {
		this.name = name;
	}

	public String getLabel() {
		return name;
	}

	public UUID getUUID() {
		return uuid;
	}

	public String getUUIDString() {
		return uuid.toString();
	}

	public boolean isVisible() {
		return visible;
	}

	public List<CEShape> getLayerObjects() {
		return shapes;
	}

	@Override
	public String toString() {
		return name;
	}
}
