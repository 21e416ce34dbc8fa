// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import com.esri.filegdb.IGeodatabase.DatasetType;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.IShapeBuffer.ShapeTypeE;
import com.procedural.coords.CoordSys;

import java.util.Map;

public class FeatureClassReader extends TableReader {
	private final ShapeTypeE shapeType;
	private final CoordSys coordSys;

	public FeatureClassReader(String path, String alias, Map<String, FieldMetadata> fields, ShapeTypeE shapeType, CoordSys coordSys) {
		super(path, alias, DatasetType.FEATURE_CLASS, fields);
		this.shapeType = shapeType;
		this.coordSys = coordSys;
	}

	public ShapeTypeE getShapeType() {
		return shapeType;
	}

	public CoordSys getCoordSys() {
		return coordSys;
	}

	@Override
	public GeometryType getGeometryType() {
		return getGeometryFromShape(shapeType);
	}

	public static GeometryType getGeometryFromShape(ShapeTypeE shapeType) {
		return shapeType.getGeometryType();
	}
}
