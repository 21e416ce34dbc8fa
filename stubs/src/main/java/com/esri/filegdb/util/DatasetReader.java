// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import com.esri.filegdb.IGeodatabase.DatasetType;
import com.esri.filegdb.IShapeBuffer.GeometryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** What a geodatabase tells about one of its datasets. */
public class DatasetReader extends AbstractDatasetInfo implements IDatasetReader {
	private final String path;
	private final String alias;
	private final DatasetType type;
	private final Map<String, FieldMetadata> fields;
	private final List<RelationshipClassInfo> relationships = new ArrayList<>();

	protected DatasetReader(String path, String alias, DatasetType type, Map<String, FieldMetadata> fields) {
		this.path = path;
		this.alias = alias;
		this.type = type;
		this.fields = fields;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return getName(path);
	}

	@Override
	public String getAlias() {
		return alias != null ? alias : getName();
	}

	@Override
	public DatasetType getType() {
		return type;
	}

	@Override
	public Map<String, FieldMetadata> getFields() {
		return fields;
	}

	@Override
	public Collection<RelationshipClassInfo> getRelationships() {
		return relationships;
	}

	public GeometryType getGeometryType() {
		return GeometryType.esriGeometryNull;
	}
}
