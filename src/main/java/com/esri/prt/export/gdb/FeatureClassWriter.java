package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabase.DatasetType;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.IShapeBuffer.ShapeTypeE;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.TableReader;
import com.esri.prt.export.gdb.IFileGDBEncoderKeys.FeatureStrategy;
import com.procedural.coords.CoordSys;

/**
 * Writes features to a established feature class.
 */
public class FeatureClassWriter extends TableWriter {
	/**
	 * Maps a buffer ID to its source by suffix. For example, "lot_model" maps to MODEL.
	 */
	public enum FeatureSource {
		INITIALSHAPE("_initialshape"),
		MODEL("_model");


		private String prtRepresentation;

		private FeatureSource(String prtRepresentation) {
			this.prtRepresentation = prtRepresentation;
		}

		/**
		 * This overloads equals with a String parameter and does not override Object.equals. It
		 * matches when the ID ends with the suffix.
		 */
		private boolean equals(String bufferID) {
			return bufferID.endsWith(prtRepresentation);
		}

		/**
		 * The first match in declaration order wins. Returns null when no suffix matches, and a
		 * null ID throws NullPointerException.
		 */
		public static FeatureSource fromBufferID(String bufferID) {
			for (FeatureSource fs : values()) {
				if (fs.equals(bufferID)) {
					return fs;
				}
			}
			return null;
		}
	}

	private FeatureSource featureSource;

	private IFileGDBEncoderKeys.FeatureStrategy featureStrategy;

	/**
	 * The type of geometry to be inserted into this feature class.
	 */
	private ShapeTypeE shapeType;

	/**
	 * Spatial reference to create the class with. This argument is used iff creating the feature class is necessary.
	 */
	private CoordSys coordSys;

	/**
	 * Create a handle that will write the specified GDB table when the writeFeature() method is called or attempt to read from the existing table.
	 * The database is NOT created at this point. This happens later.
	 * @param path the path to write to
	 * @param alias the alias of the table
	 * @param fieldExporterKey the name of the used exporter
	 * @param cs the coordinate system this feature class uses
	 * @param shapeType the geometry of the feature class
	 * @param featureSource the source of the features written into the feature class
	 * @param featureStrategy the feature strategy to use when writing features into the feature class
	 */
	public FeatureClassWriter(String path, String alias, String fieldExporterKey, CoordSys cs, ShapeTypeE shapeType, final FeatureSource featureSource, final FeatureStrategy featureStrategy) {
		super(path, alias, fieldExporterKey);
		this.datasetType = DatasetType.FEATURE_CLASS;
		this.shapeType = shapeType;
		this.coordSys = cs;
		this.featureSource = featureSource;
		this.featureStrategy = featureStrategy;
	}

	/**
	 * Create a handle that will write the specified GDB table when the writeFeature() method is called or attempt to read from the existing table.
	 * The database is NOT created at this point. This happens later.
	 * @param tableReader the reader of the existing feature class
	 */
	public FeatureClassWriter(FeatureClassReader tableReader, final FeatureSource featureSource, final String fieldExporterKey, final FeatureStrategy featureStrategy) {
		// Dataset type, shape type and coordinate system come from the existing class, not from
		// arguments.
		super(tableReader);
		this.fieldExporterKey = fieldExporterKey;
		this.datasetType = tableReader.getType();
		this.shapeType = tableReader.getShapeType();
		this.coordSys = tableReader.getCoordSys();
		this.featureSource = featureSource;
		this.featureStrategy = featureStrategy;
	}

	/**
	 * Create a feature class writer from an existing table writer.
	 * @param tableWriter the table writer to take path, alias, table and written features from
	 * @param cs the coordinate system this feature class uses
	 * @param shapeType the geometry of the feature class
	 */
	public FeatureClassWriter(TableWriter tableWriter, CoordSys cs, ShapeTypeE shapeType, final FeatureSource featureSource, final FeatureStrategy featureStrategy) {
		// Takes over the other writer's table and newFeatures by reference, so rows it already
		// recorded stay visible to this writer's flush.
		super(tableWriter.path, tableWriter.alias, tableWriter.fieldExporterKey);
		this.newFeatures = tableWriter.newFeatures;
		this.table = tableWriter.table;
		this.datasetType = DatasetType.FEATURE_CLASS;
		this.shapeType = shapeType;
		this.coordSys = cs;
		this.featureSource = featureSource;
		this.featureStrategy = featureStrategy;
	}

	public ShapeTypeE getShapeType() {
		return shapeType;
	}

	/**
	 * Creates the parent feature dataset of fc before the class itself, with the class's
	 * coordinate system. Nothing is created when fc has no parent path.
	 */
	protected static void createFeatureDataset(final IGeodatabase geodatabase, final String fc, final CoordSys cs) throws GeodatabaseException {
		String dataset = getParentPath(fc);
		if (dataset != "") {
			try {
				geodatabase.createFeatureDataset(new FeatureDatasetSchemaGenerator(dataset, cs).toString());
			} catch (GeodatabaseException ex) {
				// Only this error code is swallowed; every other failure propagates.
				if (ex.fgdbErrorCode != -2147220733)
					throw ex;
			}
		}
	}

	@Override
	public void openOrCreate(final IGeodatabase geodatabase, FieldExporter.ExportableFieldMetadata indexField) throws GeodatabaseException {
		// A shapeNull writer never opens or creates a table, so table stays null.
		if (shapeType != ShapeTypeE.shapeNull) {
			createFeatureDataset(geodatabase, path, coordSys);

			super.openOrCreate(geodatabase, indexField);
		}
	}
	@Override
	protected String createSchema(FieldExporter.ExportableFieldMetadata indexField) {	
		return new FeatureClassSchemaGenerator(getPath(), getAlias(), indexField, FeatureClassReader.getGeometryFromShape(shapeType), coordSys).toString();
	}

	@Override
	public void writeFeature(final IGeodatabase geodatabase, FeatureSource source, int featureIndex, int shapeIndex, byte[] shape, FieldExporter fieldExporter) throws GeodatabaseException {
		// Shape types are compared by geometry type, so a Z or general variant of the class's
		// geometry is accepted. Any other geometry throws.
		if (shapeType.getGeometryType() == ShapeTypeE.valueOf(shape[0]).getGeometryType()) {
			// The table is opened lazily on the first write, and fields are synchronized once at
			// that point.
			if (table == null) {
				openOrCreate(geodatabase, fieldExporter.getIndexField(path));
				synchronizeFields(fieldExporter, source);
			}


			// NO_OBJECTID means "no existing row". A lookup happens only outside REPLACE and only
			// when shapeIndex is SHAPE_ID_NONE, so REPLACE always inserts.
			int foundOID = NO_OBJECTID;
			if (featureStrategy != IFileGDBEncoderKeys.FeatureStrategy.REPLACE) {
				if (shapeIndex == SHAPE_ID_NONE) {
					foundOID = fieldExporter.tryGetObjectID(fieldExporterKey, featureIndex);
				}
			}

			IRow newFeature = null;
			IEnumRows enumRows = null;
			if (foundOID != NO_OBJECTID) {

				FieldExporter.ExportableFieldMetadata oidField = fieldExporter.getIndexField(path);
				enumRows = TableReader.findExistingRow(table, oidField, foundOID);
				newFeature = enumRows.next();
			}

			// If the OID lookup finds nothing, this falls back to a new row. enumRows is cleared
			// so the row is inserted, not updated.
			if (newFeature == null)
			{
				newFeature = table.createRowObject();
				enumRows = null;
			}

			if (shape != null) {
					newFeature.setGeometry(createShapeBuffer(newFeature, shape));
			}

			fieldExporter.writeFeatureFields(newFeature, fieldExporterKey, source, featureIndex);

			// enumRows is non-null exactly when an existing row was found.
			if (enumRows == null) { // Insert new row
				table.insert(newFeature);
			} else {
				table.update(newFeature);
			}

			// Remember that this edit was written for the specific objectID
			newFeatures.put(featureIndex, shapeIndex, newFeature.getOID());

			// The row is closed before the enumeration it came from.
			newFeature.close();

			if (enumRows != null) {
				enumRows.close();
			}
		} else {
			throw new GeodatabaseException("Can not write a '" + ShapeTypeE.valueOf(shape[0]) + "' feature to a '" + shapeType + "' feature class!");
		}
	}

	/**
	 * Collapses each family of shape types onto one buffer type. Points use the general point
	 * buffer; lines and polygons use the Z types. Every type except points gets its extent
	 * calculated. Unlisted shape types yield null.
	 */
	private IShapeBuffer createShapeBuffer(IRow row, byte[] shape) throws GeodatabaseException {
		switch (shapeType) {
		case shapePoint:
		case shapePointZ:
		case shapeGeneralPoint:
			return row.newPointShapeBuffer(IShapeBuffer.ShapeType.shapeGeneralPoint, shape);

		case shapeMultipoint:
		case shapeMultipointZ:
		case shapeGeneralMultipoint:
			IMultiPointShapeBuffer mpShape = row.newMultiPointShapeBuffer(IShapeBuffer.ShapeType.shapeGeneralMultiPoint, shape);
			mpShape.calculateExtent();
			return mpShape;

		case shapePolyline:
		case shapePolylineZ:
		case shapeGeneralPolyline:
			IMultiPartShapeBuffer plShape = row.newMultiPartShapeBuffer(IShapeBuffer.ShapeType.shapePolylineZ, shape);
			plShape.calculateExtent();
			return plShape;

		case shapePolygon:
		case shapePolygonZ:
		case shapeGeneralPolygon:
			IMultiPartShapeBuffer pgShape = row.newMultiPartShapeBuffer(IShapeBuffer.ShapeType.shapePolygonZ, shape);
			pgShape.calculateExtent();
			return pgShape;

		case shapeMultiPatch:
		case shapeGeneralMultiPatch:
			IMultiPatchShapeBuffer multipatchShape = row.newMultiPatchShapeBuffer(IShapeBuffer.ShapeType.shapeGeneralMultiPatch, shape);
			multipatchShape.calculateExtent();
			return multipatchShape;

		default:
			return null;
		}
	}

	@Override
	public void flush(final IGeodatabase geodatabase, final FieldExporter fieldExporter) throws GeodatabaseException {
		// Only MODEL writers flush. The table is opened even when nothing was written, and fields
		// are synchronized again before reports are written.
		if (featureSource == FeatureSource.MODEL) {
			if (table == null) {
				openOrCreate(geodatabase, fieldExporter.getIndexField(path));
			}

			synchronizeFields(fieldExporter, featureSource);

			fieldExporter.writeReports(newFeatures, path, table);
		}
	}
}
