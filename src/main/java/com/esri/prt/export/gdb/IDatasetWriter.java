package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.prt.export.gdb.FeatureClassWriter.FeatureSource;
import com.esri.prt.export.gdb.FieldExporter.ExportableFieldMetadata;

/**
 * A table or feature class being written. All calls run on the geodatabase thread.
 */
public interface IDatasetWriter {

	/**
	 * Opens the dataset, or creates it with the given index field (OBJECTID if null), and takes the
	 * write lock.
	 */
	public void openOrCreate(IGeodatabase geodatabase, ExportableFieldMetadata indexField) throws GeodatabaseException;

	/**
	 * Adds missing fields and writes the values collected by the field exporter.
	 */
	public void flush(IGeodatabase geodatabase, FieldExporter fieldExporter) throws GeodatabaseException;

	/**
	 * Releases the write lock and closes the dataset; does nothing if it is not open.
	 */
	public void close(IGeodatabase geodatabase) throws GeodatabaseException;

	/**
	 * Writes one shape buffer with the fields of its slice (gridID) as a feature.
	 */
	public void writeFeature(IGeodatabase geodatabase, FeatureSource source, int gridID, int shapeID, byte[] rawShape, FieldExporter fieldExporter) throws GeodatabaseException;

	/**
	 * @return true while the dataset is open
	 */
	public boolean isValid();
}
