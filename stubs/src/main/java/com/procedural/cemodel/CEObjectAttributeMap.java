// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// The attributes of the model's shapes, found by UUID; sub objects (index != -1) have none.
public class CEObjectAttributeMap {
	private final CEModel model;

	CEObjectAttributeMap(CEModel model) {
		this.model = model;
	}

	private Map<String, Object> attributes(UUID uuid, int subObjId) {
		if (subObjId == -1)
			for (CELayer layer : model.getLayers())
				for (CEShape shape : layer.shapes)
					if (shape.uuid.equals(uuid))
						return shape.attributes;
		return Collections.emptyMap();
	}

	public Set<String> getNames(UUID uuid, int subObjId, Set<String> names) {
		names.addAll(attributes(uuid, subObjId).keySet());
		return names;
	}

	public Object get(IAttributeObject object, String name) {
		return attributes(object.getUUID(), object.getSubObjId()).get(name);
	}

	public boolean hasArray(IAttributeObject object, String name) {
		Object value = get(object, name);
		return value != null && value.getClass().isArray();
	}

	public void getArrayNamesObjectAndParent(IAttributeObject object, Set<String> names) {
		for (Map.Entry<String, Object> e : attributes(object.getUUID(), object.getSubObjId()).entrySet())
			if (e.getValue() != null && e.getValue().getClass().isArray())
				names.add(e.getKey());
	}

	public Object getArray(IAttributeObject object, String name) {
		return hasArray(object, name) ? get(object, name) : null;
	}

	// Arrays report the type of their elements.
	public CGABackendInfo.SimpleType getType(IAttributeObject object, String name) {
		Object value = get(object, name);
		Class<?> type = value == null ? null : value.getClass().isArray() ? value.getClass().getComponentType() : value.getClass();
		if (type == null)
			return null;
		if (type == boolean.class || type == Boolean.class)
			return CGABackendInfo.SimpleType.BOOL;
		if (type == String.class)
			return CGABackendInfo.SimpleType.STR;
		return type.isPrimitive() || Number.class.isAssignableFrom(type) ? CGABackendInfo.SimpleType.FLOAT : null;
	}

	public Boolean getBoolean(IAttributeObject object, String name) {
		Object value = get(object, name);
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public Double getFloat(IAttributeObject object, String name) {
		Object value = get(object, name);
		return value instanceof Number ? ((Number) value).doubleValue() : null;
	}

	public String getString(IAttributeObject object, String name) {
		Object value = get(object, name);
		return value == null ? null : value.toString();
	}
}
