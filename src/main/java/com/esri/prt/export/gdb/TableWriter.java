package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabase.DatasetType;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.AbstractDatasetInfo;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.TableReader;
import com.esri.prt.export.Activator;
import com.esri.prt.export.gdb.FeatureClassWriter.FeatureSource;
import com.esri.prt.export.gdb.FieldExporter.ExportableFieldMetadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.corebounce.rcp.Log;

/**
 * Writes field values to a file geodatabase table.
 * 
 */
public class TableWriter extends AbstractDatasetInfo implements IDatasetWriter, IFileGDBThread {
	private static final Log LOG = Activator.getDefault().log;
	/**
	 * Both sentinels are -1; FeatureMapping.get returns NO_OBJECTID when no object ID is stored.
	 */
	public static final int SHAPE_ID_NONE = -1;
	public static final int NO_OBJECTID = -1;

	protected ITable table;
	
	// dataset meta information
	protected String path;
	protected String alias;
	protected IGeodatabase.DatasetType datasetType;

	/**
	 * Maps (gridID, shapeID) pairs to object IDs of written rows.
	 */
	protected FeatureMapping newFeatures = new FeatureMapping();
	
	/**
	 * When null, synchronizeFields uses the path as the exporter key instead.
	 */
	protected String fieldExporterKey;
	
	protected TableWriter() {
		this.datasetType = DatasetType.TABLE;
	}
	
	/**
	 * This constructor leaves fieldExporterKey unset, so synchronizeFields keys by path.
	 */
	public TableWriter(final TableReader tableReader) {
		this.path = tableReader.getPath();
		this.alias = tableReader.getAlias();
		this.datasetType = DatasetType.TABLE;
	}
	
	public TableWriter(final String path, final String alias, final String fieldExporterKey) {
		this.path = path;
		this.alias = alias;
		this.fieldExporterKey = fieldExporterKey;
		this.datasetType = DatasetType.TABLE;
	}
	
	protected String createSchema(final ExportableFieldMetadata indexFieldMetadata) {
		return new TableSchemaGenerator(getPath(), getAlias(), indexFieldMetadata).toString();
	}
	
	@Override
	public void openOrCreate(final IGeodatabase geodatabase, final ExportableFieldMetadata indexField) throws GeodatabaseException {
		
		// create or open an existing file
		try {
			// Any GeodatabaseException on open is treated as "table absent", and a new table is
			// created from the schema under the parent path. The write lock is taken in both cases
			// and released by close.
			this.table = geodatabase.openTable(path);
		} catch (final GeodatabaseException e) {
			this.table = geodatabase.createTable(createSchema(indexField), getParentPath(path));
		}
		
		// and get a lock
		table.setWriteLock();
	}

	/**
	 * Adds missing fields to the table and writes the related field values.
	 * 
	 * @throws GeodatabaseException
	 */
	@Override
	public void flush(final IGeodatabase geodatabase, final FieldExporter fieldExporter) throws GeodatabaseException {
		
		// make sure that the table is loaded
		if (table == null) {
			// Opening here passes no index field, so a table created at this point gets an OID
			// field named OBJECTID.
			openOrCreate(geodatabase, null);
		}
		
		// add missing fields and write the field values
		synchronizeFields(fieldExporter, FeatureSource.INITIALSHAPE);
		// Fields are added first so that the value writes find their columns.
		fieldExporter.writeRelatedFields(path, table);		
	}
	
	/**
	 * Closes the open table.
	 * 
	 * @param geodatabase
	 * @throws GeodatabaseException
	 */
	@Override
	public void close(final IGeodatabase geodatabase) throws GeodatabaseException {

		// release the write lock
		if (table != null) {
			// The lock is released before the table is closed. Resetting to null makes a second
			// close do nothing and makes isValid return false.
			table.freeWriteLock();		
			geodatabase.closeTable(table);			
			table = null;
		}
	}

	/**
	 * Returns whether the table has a field with this name, ignoring case.
	 * 
	 * @param fieldName
	 * @return
	 * @throws GeodatabaseException
	 */
	private boolean hasField(final String fieldName) throws GeodatabaseException {
		boolean found = false;
		// The table's fields are scanned linearly on every call.
		for (final Object oField : table.getFields()) {
			final IFieldDef field = (IFieldDef)oField;
			if (field.getName().equalsIgnoreCase(fieldName)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Adds any missing fields to the file geodatabase file.
	 * 
	 * @param fieldExporter
	 * @param source
	 * @throws GeodatabaseException
	 */
	protected void synchronizeFields(final FieldExporter fieldExporter, final FeatureSource source) throws GeodatabaseException {
		
		final String key = (fieldExporterKey != null) ? fieldExporterKey : path;
		final ExportableFieldMetadata indexField = fieldExporter.getIndexField(key);
		
		// for all fields of the exporter
		for (final ExportableFieldMetadata exportableField : fieldExporter.getSynchronizableFields(key)) {
			
			// copy schema definition to FGDB file if applicable
			if (FieldExporter.isWriteable(exportableField, indexField, source)) {
				// A field is added only when no field matches its name ignoring case. Existing
				// fields are never changed, even if their definition differs.
				if (!hasField(exportableField.getName())) {
					
					final String fieldDefinition = TableSchemaGenerator.createFieldDefinition(exportableField, null, true, false);
					try {
						// A failed field is logged and skipped, so the remaining fields are still
						// added.
						table.addField(fieldDefinition);
					} catch (GeodatabaseException e) {
						LOG.severeNoDialog("Failed to create field "+exportableField, e);
					}
				}
			}
		}
	}
	
	/**
	 * Plain tables write no geometry, so this does nothing.
	 */
	@Override
	public void writeFeature(final IGeodatabase geodatabase, final FeatureSource source, final int gridID, final int shapeID, final byte[] rawShape, final FieldExporter fieldExporter) throws GeodatabaseException {
	}
	
	/**
	 * Removes all rows from the table that have this field set to this value.
	 * The search ignores small deviations in real number values.
	 * 
	 * @param table
	 * @param field
	 * @param value
	 * @return
	 * @throws GeodatabaseException 
	 */
	protected static int deleteRows(final ITable table, final FieldMetadata field, final Object value) throws GeodatabaseException {
		
		// exit immediately if there is no value or the table is empty
		if (value == null || table.getRowCount() == 0) {
			// A null value or an empty table returns 0 without running a query.
			return 0;
		}
		
		// create query string
		int numRowsDeleted = 0;
		StringBuilder query = new StringBuilder();
		String fieldName = field.getName();
		switch (field.getType()) {
			case esriFieldTypeSingle:
				// The value must be a Float here and a Double below, or the cast throws. Both
				// bounds are strict: a value of 2.5 gives "F > 2.49999 AND F < 2.50001".
				Float floatValue = (Float)value;
				query.append(fieldName).append(" > ").append(floatValue - 0.00001).append(" AND ").append(fieldName).append(" < ").append(floatValue + 0.00001);
				break;
			case esriFieldTypeDouble:
				Double doubleValue = (Double)value;
				query.append(fieldName).append(" > ").append(doubleValue - 0.00001).append(" AND ").append(fieldName).append(" < ").append(doubleValue + 0.00001);
				break;
			// Every other type, numbers included, is compared as a quoted string literal.
			default:
				// quotes inside the value are doubled so they stay part of the literal
				query.append(fieldName).append(" = '").append(String.valueOf(value).replace("'", "''")).append("'");
				break;
		}
		
		// and remove all sections which match this query
		IEnumRows cursor = table.search("*", query.toString(), false);
		try {
			// Rows are deleted while the cursor is still iterating.
			for (IRow row = cursor.next(); row != null; row = cursor.next()) {
				table.delete(row);
				numRowsDeleted++;
			}
			
		} finally {
			// The cursor is closed even when a delete throws.
			cursor.close();
		}
		return numRowsDeleted;
	}
	
	@Override
	public boolean isValid() {
		return table != null;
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
		return alias;
	}

	@Override
	public DatasetType getType() {
		return datasetType;
	}
	
	@Override
	public Map<String,FieldMetadata> getFields() {
		return null;
	}
	
	/**
	 * Mapping (gridID,localShapeID)->objectID
	 */
	protected static class FeatureMapping {
		private Map<Integer,Map<Integer,Integer>> base = new HashMap<>();
		public int get(final int gridID, final int shapeID) {
			// Returns NO_OBJECTID when either the grid or the shape is unknown.
			Map<Integer,Integer> byShape = base.get(new Integer(gridID));
			if (byShape == null) {
				return NO_OBJECTID;
			}
			final Integer result = byShape.get(new Integer(shapeID));
			return (result == null ? NO_OBJECTID : result.intValue());
		}
		public void put(final int gridID, final int shapeID, final int oid) {
			Map<Integer,Integer> byShape = base.get(new Integer(gridID));
			if (byShape == null) {
				byShape = new HashMap<>();
				base.put(new Integer(gridID), byShape);
			}
			// Storing any shape for a grid drops that grid's SHAPE_ID_NONE entry. When shapeID is
			// SHAPE_ID_NONE itself, the entry is removed and then put back with the new oid.
			if (byShape.get(new Integer(SHAPE_ID_NONE)) != null) {
				byShape.remove(new Integer(SHAPE_ID_NONE));
			}
			byShape.put(new Integer(shapeID), new Integer(oid));
		}
		/**
		 * Returns the backing map's live entry set, so changes through it alter the mapping.
		 */
		public Set<Entry<Integer, Map<Integer, Integer>>> entrySet() {
			return base.entrySet();
		}
	}
}
