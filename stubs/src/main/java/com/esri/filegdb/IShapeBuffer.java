// Stand-in for the host application, not product code.
package com.esri.filegdb;

public interface IShapeBuffer {
	enum GeometryType {
		esriGeometryNull, esriGeometryPoint, esriGeometryMultipoint, esriGeometryPolyline, esriGeometryPolygon, esriGeometryMultiPatch;

		public String toEsriName() {
			return name();
		}
	}

	/** Shape type codes as the first byte of a shape buffer. */
	enum ShapeTypeE {
		shapeNull(0, GeometryType.esriGeometryNull),
		shapePoint(1, GeometryType.esriGeometryPoint),
		shapePointM(21, GeometryType.esriGeometryPoint),
		shapePointZM(11, GeometryType.esriGeometryPoint),
		shapePointZ(9, GeometryType.esriGeometryPoint),
		shapeMultipoint(8, GeometryType.esriGeometryMultipoint),
		shapeMultipointM(28, GeometryType.esriGeometryMultipoint),
		shapeMultipointZM(18, GeometryType.esriGeometryMultipoint),
		shapeMultipointZ(20, GeometryType.esriGeometryMultipoint),
		shapePolyline(3, GeometryType.esriGeometryPolyline),
		shapePolylineM(23, GeometryType.esriGeometryPolyline),
		shapePolylineZM(13, GeometryType.esriGeometryPolyline),
		shapePolylineZ(10, GeometryType.esriGeometryPolyline),
		shapePolygon(5, GeometryType.esriGeometryPolygon),
		shapePolygonM(25, GeometryType.esriGeometryPolygon),
		shapePolygonZM(15, GeometryType.esriGeometryPolygon),
		shapePolygonZ(19, GeometryType.esriGeometryPolygon),
		shapeMultiPatchM(31, GeometryType.esriGeometryMultiPatch),
		shapeMultiPatch(32, GeometryType.esriGeometryMultiPatch),
		shapeGeneralPolyline(50, GeometryType.esriGeometryPolyline),
		shapeGeneralPolygon(51, GeometryType.esriGeometryPolygon),
		shapeGeneralPoint(52, GeometryType.esriGeometryPoint),
		shapeGeneralMultipoint(53, GeometryType.esriGeometryMultipoint),
		shapeGeneralMultiPatch(54, GeometryType.esriGeometryMultiPatch);

		private final int code;
		private final GeometryType geometryType;

		private ShapeTypeE(int code, GeometryType geometryType) {
			this.code = code;
			this.geometryType = geometryType;
		}

		public int getCode() {
			return code;
		}

		public GeometryType getGeometryType() {
			return geometryType;
		}

		public static ShapeTypeE valueOf(int code) {
			for (ShapeTypeE t : values())
				if (t.code == code)
					return t;
			return shapeNull;
		}
	}

	/** Buffer types the rows create shape buffers with. */
	enum ShapeType {
		shapeGeneralPoint, shapeGeneralMultiPoint, shapePolylineZ, shapePolygonZ, shapeGeneralMultiPatch
	}

	byte[] getBuffer();
}
