package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.filegdb.util.TableReader;
import com.esri.formats.filegdb.DatabaseFactory;
import com.esri.formats.filegdb.FieldHandler;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.CEClient.CGAErrorLevel;
import com.esri.prt.export.Activator;
import com.esri.prt.export.I18N;
import com.esri.prt.export.gdb.FeatureClassWriter.FeatureSource;
import com.esri.prt.export.gdb.TableWriter.FeatureMapping;
import com.procedural.cemodel.attributes.AttributeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.corebounce.rcp.Log;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NamePreparator;

public class FieldExporter extends FieldHandler {

	private static final Log LOG = Activator.getDefault().log;

	/**
	 * These two arrays are paired by index and must keep the same length and order.
	 */
	private static final String[] SUMMARY_KEY_SUFFIXES = new String[] { "_avg", "_min", "_max", "_sum", "_n" };
	private static final String[] SUMMARY_ALIAS_SUFFIXES = new String[] { " (Avg)", " (Min)", " (Max)", " (Sum)", " (N)" };
	
	private Tables						tables			= new Tables();
	private Reports						reports			= new Reports();
	private Map<String, NamePreparator>	namePreparators	= new HashMap<String, NamePreparator>(); 
	protected ArrayList<Warning>		warnings		= new ArrayList<Warning>(); 

	public static class Warning {
		public final CGAErrorLevel	status;
		public final String			message;
		
		public Warning(final CGAErrorLevel status, final String message) {
			this.status = status;
			this.message = message;
		}
	}
	
	public static class ExportableFieldMetadata extends FieldMetadata {

		protected EnumSet<FeatureSource> targetTags;

		public ExportableFieldMetadata(final String name, final String alias, final FieldType type, final String domainName, final FeatureSource ...featureSources) {
			super(name, alias, type, domainName);
			// EnumSet.copyOf fails on an empty collection, so at least one feature source must be
			// given.
			this.targetTags = EnumSet.copyOf(Arrays.asList(featureSources));
		}

		public ExportableFieldMetadata(final FieldMetadata fieldMetadata, final FeatureSource ...featureSources) {
			super(fieldMetadata.getName(), fieldMetadata.getAlias(), fieldMetadata.getType(), fieldMetadata.getDomainName());
			this.domain = fieldMetadata.getDomain();
			this.targetTags = EnumSet.copyOf(Arrays.asList(featureSources));
		}

		public boolean hasTargetTag(final FeatureSource featureSource) {
			return targetTags.contains(featureSource);
		}
	}

	private static class TableSlice {

		/**
		 * Linked maps keep insertion order, so columns and slices are written in the order they
		 * were added.
		 */
		private Map<ExportableFieldMetadata, Object[]>	columns		= new LinkedHashMap<ExportableFieldMetadata, Object[]>();
		/**
		 * NO_OBJECTID means no object id was recorded for this slice.
		 */
		private int										objectID	= TableWriter.NO_OBJECTID;

		public void put(final ExportableFieldMetadata fieldMetadata, final Object[] values) {
			columns.put(fieldMetadata, values);
		}

		public void put(final int objectID) {
			this.objectID = objectID;
		}

		public boolean hasValue(final ExportableFieldMetadata fieldMetadata) {
			return columns.containsKey(fieldMetadata);
		}

		public Set<Entry<ExportableFieldMetadata, Object[]>> entrySet() {
			return columns.entrySet();
		}
	}

	private static class Table {

		private Map<Integer, TableSlice>				data				= new LinkedHashMap<Integer, TableSlice>();
		private ExportableFieldMetadata					indexField;

		/**
		 * Holds the field metadata of this table, keyed by the lower-cased raw field name.
		 * In case that identical fields are generated for a new slice,
		 * one can check whether a metadata instance for a field exists.
		 */
		private Map<String, ExportableFieldMetadata>	fieldRegistry		= new LinkedHashMap<String, ExportableFieldMetadata>();

		/**
		 * Holds a list of all foreign keys that this table has in its associated relationship class.
		 * This information is needed to delete corresponding rows from the relatedtable
		 * before a new slice is appended.
		 */
		private Set<String>								foreignRelationshipKeys	= new HashSet<String>();

		public Table() {
		}

		// table level operations
		public ExportableFieldMetadata getField(final String rawFieldName) {
			return fieldRegistry.get(rawFieldName.toLowerCase(Locale.ENGLISH));
		}

		public void appendFields(final Set<ExportableFieldMetadata> fields) {
			fields.addAll(fieldRegistry.values());
		}

		public void putField(final String rawFieldName, final ExportableFieldMetadata fieldMetadata) {
			fieldRegistry.put(rawFieldName.toLowerCase(Locale.ENGLISH), fieldMetadata);
		}

		// slice level operations
		public void put(final int sliceIdx, final ExportableFieldMetadata fieldMetadata, final Object[] values) {
			getSlice(sliceIdx).put(fieldMetadata, values);
		}

		public void put(final int sliceIdx, final ExportableFieldMetadata objectIDField, final int objectID) {
			// The table keeps the last OID field passed here as its index field.
			this.indexField = objectIDField;
			getSlice(sliceIdx).put(objectID);
		}

		public TableSlice getSlice(final int sliceIdx) {
			TableSlice result = data.get(sliceIdx);

			if (result == null) {
				result = new TableSlice();
				data.put(sliceIdx, result);
			}

			return result;
		}

		public Set<Entry<Integer, TableSlice>> entrySet() {
			return data.entrySet();
		}

		public ExportableFieldMetadata getIndexField() {
			return this.indexField;
		}
	}

	private static class Tables {

		private Map<String, Table>	data	= new LinkedHashMap<String, Table>();

		public Tables() {
		}

		// table level operations
		public ExportableFieldMetadata getField(final String tableName, final String rawFieldName) {
			return getTable(tableName, null).getField(rawFieldName);
		}

		public void appendFields(final String tableName, final Set<ExportableFieldMetadata> fields) {
			getTable(tableName, null).appendFields(fields);
		}

		public void putField(final String tableName, final String rawFieldName, final ExportableFieldMetadata fieldMetadata) {
			getTable(tableName, null).putField(rawFieldName, fieldMetadata);
		}

		// slice level operations
		public void put(final String tableName, final int sliceIdx, final ExportableFieldMetadata fieldMetadata, final Object[] values, final RelationshipClassInfo relationshipClassInfo) {
			getTable(tableName, relationshipClassInfo).put(sliceIdx, fieldMetadata, values);
		}

		public void put(final String tableName, final int sliceIdx, final ExportableFieldMetadata objectIDField, final int objectID) {
			getTable(tableName, null).put(sliceIdx, objectIDField, objectID);
		}

		public Table getTable(final String tableName, final RelationshipClassInfo rci) {
			Table result = data.get(tableName);

			if (result == null) {
				result = new Table();
				data.put(tableName, result);
			}

			// Only calls that pass a relationship class register its foreign key; these keys drive
			// the row deletion in writeRelatedFields.
			if (rci != null) {
				result.foreignRelationshipKeys.add(rci.getForeignKey());
			}

			return result;
		}
	}

	private static class Report {

		FieldMetadata	field;
		Object			gdbValue;

		Report(final FieldMetadata field, final Object gdbValue) {
			this.field = field;
			this.gdbValue = gdbValue;
		}

		void write(final IRow row) throws GeodatabaseException {
			// Only Double, String and Short values are written; any other component type is
			// silently ignored.
			final Class<?> componentType = ClassUtilities.getComponentType(gdbValue.getClass());
			final String key = field.getName();

			if (Double.class == componentType) {
				row.setDouble(key, (Double) gdbValue);
			} else if (String.class == componentType) {
				String gdbStr = (String) gdbValue;
				// Strings are cut to at most 100 characters, so "abc" is written whole and a
				// 150-character value keeps its first 100.
				row.setString(key, gdbStr.substring(0, Math.min(gdbStr.length(), 100)));
			} else if (Short.class == componentType) {
				row.setShort(key, (Short) gdbValue);
			}
		}
	}

	private static class Reports {

		/**
		 * Reports are nested by slice index, then instance index.
		 */
		private Map<Integer, Map<Integer, List<Report>>> base = new HashMap<Integer, Map<Integer, List<Report>>>();

		/**
		 * Returns the reports for the given key pair if there are reports. Otherwise this method returns null.
		 * 
		 * @param sliceIdx the outer mapping key
		 * @param instanceIdx the inner mapping key
		 * @return null or a list of reports
		 */
		public List<Report> get(final int sliceIdx, final int instanceIdx) {
			Map<Integer, List<Report>> byInstance = base.get(sliceIdx);

			if (byInstance == null) {
				return null;
			}

			return byInstance.get(instanceIdx);
		}

		public void append(final int sliceIdx, final int instanceIdx, final Report report) {
			Map<Integer, List<Report>> byInstance = base.get(sliceIdx);

			if (byInstance == null) {
				byInstance = new HashMap<Integer, List<Report>>();
				base.put(sliceIdx, byInstance);
			}

			List<Report> reports = byInstance.get(instanceIdx);

			if (reports == null) {
				reports = new ArrayList<Report>();
				byInstance.put(instanceIdx, reports);
			}

			reports.add(report);
		}
	}

	public ExportableFieldMetadata getFieldMetadata(final String tableName, final String rawFieldName,
		final Object value, final SimpleType simpleType, final FieldMetadata fieldMetadata, final FeatureSource ...featureSources) throws IllegalArgumentException {

		// A field seen before is reused so every slice shares one metadata instance per
		// lower-cased raw name; a value whose simple type does not match the stored field type is
		// rejected with IllegalArgumentException.
		ExportableFieldMetadata result = tables.getField(tableName, rawFieldName);
		if (result == null) {
			result = createFieldMetadata(fieldMetadata, tableName, rawFieldName, value, simpleType, featureSources);

			tables.putField(tableName, rawFieldName, result);
		} else {
			final FieldType fieldType = result.getType();
			switch(fieldType) {
			case esriFieldTypeSmallInteger:
			case esriFieldTypeInteger:
			case esriFieldTypeSingle:
			case esriFieldTypeDouble:
			case esriFieldTypeOID:
				// Numeric fields accept any non-string value; string and date fields accept only
				// STR.
				if (simpleType == SimpleType.STR) {
					throw new IllegalArgumentException(fieldType.toString());
				}
				break;
			case esriFieldTypeString:
			case esriFieldTypeDate:
				if (simpleType != SimpleType.STR) {
					throw new IllegalArgumentException(fieldType.toString());
				}
				break;
			// Any other stored field type makes every later lookup of that field fail.
			default:
				throw new IllegalArgumentException("unsupported type");
			}
		}

		return result;
	}

	/**
	 * Returns the Field which represents the object id. Call this method only when all metadata objects were generated.
	 * 
	 * @param featureClassName the name of the featureclass of which the index field is requested
	 * @return the index field metadata
	 */
	public ExportableFieldMetadata getIndexField(final String featureClassName) {
		return tables.getTable(featureClassName, null).getIndexField();
	}

	public void addValue(final String tableName, final int sliceIdx, final ExportableFieldMetadata fieldMetadata,
		final Object rawValue, final RelationshipClassInfo rci) {

		// An integer value on an OID field is stored as the slice's object id, not as a column,
		// and this call also marks that field as the table's index field.
		if (fieldMetadata.getType() == FieldType.esriFieldTypeOID && rawValue != null && rawValue instanceof Integer) {
			tables.put(tableName, sliceIdx, fieldMetadata, ((Integer) rawValue).intValue());
		} else {

			// single values are wrapped into an array
			if (rawValue instanceof Object[]) {
				tables.put(tableName, sliceIdx, fieldMetadata, (Object[]) rawValue, rci);
			} else {
				tables.put(tableName, sliceIdx, fieldMetadata, new Object[] { rawValue }, rci);
			}

		}
	}

	public boolean hasValue(final String tableName, final int sliceIdx, final ExportableFieldMetadata fieldMetadata) {
		return tables.getTable(tableName, null).getSlice(sliceIdx).hasValue(fieldMetadata);
	}

	public void addReport(final int sliceIdx, final int instanceIdx, final FieldMetadata fieldMetadata,
		final Object rawValue, final SimpleType simpleType) {

		final Object gdbValue = cgaToGDB(fieldMetadata, rawValue, simpleType);

		// we add a report to the list of reports
		reports.append(sliceIdx, instanceIdx, new Report(fieldMetadata, gdbValue));
	}

	public Set<ExportableFieldMetadata> getSynchronizableFields(final String featureClassName) {

		Set<ExportableFieldMetadata> result = new LinkedHashSet<ExportableFieldMetadata>(); 

		tables.appendFields(featureClassName, result);

		return result;
	}

	/**
	 * A field is skipped when it is the OID field, lacks the target tag, or has the same name as
	 * the index field, compared ignoring case; with no index field, a column named OBJECTID is
	 * treated as the index.
	 */
	public static boolean isWriteable(final ExportableFieldMetadata field, final ExportableFieldMetadata indexField, final FeatureSource targetTag) {

		if (field.getType() == FieldType.esriFieldTypeOID) {
			return false;
		}

		if (!field.hasTargetTag(targetTag)) {
			return false;
		}

		if (indexField == null) {
			if ("OBJECTID".equalsIgnoreCase(field.getName())) {
				return false;
			}
		} else {
			if (field.getName().compareToIgnoreCase(indexField.getName()) == 0) {
				return false;
			}
		}

		return true;
	}

	public void writeFeatureFields(final IRow row, final String tableName, final FeatureSource targetTag, final int sliceIdx) throws GeodatabaseException {

		Table table = tables.getTable(tableName, null);
		TableSlice tableSlice = table.getSlice(sliceIdx);
		ExportableFieldMetadata indexField = table.getIndexField();

		// getSlice creates an empty slice on demand, so this is never null and an unknown slice
		// writes nothing.
		if (tableSlice != null) {

			String firstFailedColumn = null;
			GeodatabaseException firstException = null;
			int count = 0;

			for (Entry<ExportableFieldMetadata, Object[]> col : tableSlice.entrySet()) {

				// Feature fields hold exactly one value per slice.
				assert col.getValue().length == 1;

				if (!isWriteable(col.getKey(), indexField, targetTag)) {
					continue;
				}

				FieldMetadata fieldMetadata = col.getKey();
				Object value = col.getValue()[0];

				// A failing column does not stop the row; only the count and the first failure are
				// kept for a single warning.
				try {
					putGDBValue(row, fieldMetadata.getName(), fieldMetadata.getType(), value);
				} catch (GeodatabaseException e) {
					++count;
					if (firstFailedColumn == null) {
						firstFailedColumn = fieldMetadata.getName();
						firstException = e;
					}
				}
			}

			if (firstFailedColumn != null) {
				LOG.warning("Encountered "+count+" error(s) while writing FileGDB fields, first error happened in field '"+firstFailedColumn+"'", firstException);
			}
		}
	}

	public void writeRelatedFields(final String tableName, final ITable table) throws GeodatabaseException {

		Table relTable = tables.getTable(tableName, null);

		/*
		 * Cleanup table rows. It is important that we start with the deletion phase.
		 * Otherwise we could delete instances which were added in upper slices.
		 * Keep in mind that a REL table could contain multiple associations per object ID
		 * and that there is a delete query for each slice !
		 */

		for (Entry<Integer, TableSlice> slice : relTable.entrySet()) {

			TableSlice tableSlice = slice.getValue();
			if (tableSlice.columns.values().isEmpty()) {
				continue;
			}

			for (String foreignRelationshipKey : relTable.foreignRelationshipKeys) {

				// Keys are looked up lower-cased, matching how putField registers raw field names.
				FieldMetadata fieldMetadata = relTable.fieldRegistry.get(foreignRelationshipKey.toLowerCase());
				// The deletion keys on element 0 of the foreign-key column, so one delete per
				// slice and key; this loop must finish before any insert below, or later slices
				// would delete rows that earlier slices just inserted.
				TableWriter.deleteRows(table, fieldMetadata, tableSlice.columns.get(fieldMetadata)[0]);
			}
		}

		String firstFailedColumn = null;
		GeodatabaseException firstException = null;
		int count = 0;

		for (Entry<Integer, TableSlice> slice : relTable.entrySet()) {

			TableSlice tableSlice = slice.getValue();
			if (tableSlice.columns.values().isEmpty()) {
				continue;
			}

			// The row count of a slice comes from its first column; every column of a related
			// slice is expected to hold the same number of values, one per related row.
			int numRows = tableSlice.columns.values().iterator().next().length;

			// Each index i becomes one related row, taking the i-th value of every column.
			for (int i = 0; i < numRows; ++i) {

				IRow row = table.createRowObject();

				for (Entry<ExportableFieldMetadata, Object[]> col : tableSlice.entrySet()) {

					assert col.getValue().length == numRows;

					FieldMetadata fieldMetadata = col.getKey();

					try {
						putGDBValue(row, fieldMetadata.getName(), fieldMetadata.getType(), col.getValue()[i]);
					} catch (GeodatabaseException e) {
						++count;
						if (firstFailedColumn == null) {
							firstFailedColumn = fieldMetadata.getName();
							firstException = e;
						}
					}
				}

				// A row is inserted even when some of its columns failed to be set; failures are
				// only counted and logged once after all slices.
				try {
					table.insert(row);
				} finally {
					row.close();
				}
			}
		}

		if (firstFailedColumn != null) {
			LOG.warning("Encountered " + count + " error(s) while writing related FileGDB fields, first error happened in field '" + firstFailedColumn + "'", firstException);
		}
	}

	/**
	 * This method does the following steps:
	 * 
	 * <ol>
	 * <li>Iterates over all slices for a specific table
	 * <li>For each slice it will iterator over all instances.
	 * <li>Fetch reports for these instances
	 * <li>Find the objectID to make a lookup in the FileGDB table
	 * <li>Write the fileGDB fields
	 * </ol>
	 * 
	 * <p>
	 * A report is stored under a slice index and an instance index. The refMap maps
	 * these to the object id of the corresponding row in the FileGDB table.
	 * </p>
	 * 
	 * @param refMap the mapping of references, only used at this point to map references to featureclass indices.
	 * @param tableName the featureclass name
	 * @param table the featureclass object
	 * @throws GeodatabaseException
	 */
	public void writeReports(FeatureMapping refMap, final String tableName, final ITable table) throws GeodatabaseException {

		ExportableFieldMetadata indexField = tables.getTable(tableName, null).getIndexField();

		/*
		 * Write report attributes
		 */
		for(Entry<Integer, Map<Integer, Integer>> sliceEntry : refMap.entrySet()) {

			for (Entry<Integer, Integer> instanceEntry : sliceEntry.getValue().entrySet()) {
				List<Report> instanceReports = reports.get(sliceEntry.getKey(), instanceEntry.getKey());

				if (instanceReports != null) {
					// The row is found through the index field and the object id that refMap gives
					// for this slice and instance; the assertion expects that row to exist
					// already.
					IEnumRows relatedRows = TableReader.findExistingRow(table, indexField, instanceEntry.getValue());
					IRow foundRow = relatedRows.next();
					assert foundRow != null;

					try {
						for (Report report : instanceReports) {
							report.write(foundRow);
						}

						// All reports for one instance are written to the same row before a single
						// update.
						table.update(foundRow);
					} finally {
						foundRow.close();
						relatedRows.close();
					}
				}
			}
		}
	}

	/**
	 * getSlice creates the slice if absent, so an unseen slice yields its initial object id,
	 * NO_OBJECTID, the same value as the fallback.
	 */
	public int tryGetObjectID(String featureClassName, int sliceIdx) {
		TableSlice slice = tables.getTable(featureClassName, null).getSlice(sliceIdx);
		if (slice != null) {
			return slice.objectID;
		}

		return TableWriter.NO_OBJECTID;
	}
	
	private NamePreparator getNamePreparator(final String tableNamePrefix) {
		
		NamePreparator result = namePreparators.get(tableNamePrefix);
		
		if (result == null) {
			// Names are made unique per table with a length limit of 64.
			result = new NamePreparator(true, 64); // TODO: get value from file gdb constraints information
			namePreparators.put(tableNamePrefix, result);
		}
		
		return result;
	}

	private ExportableFieldMetadata createFieldMetadata(final FieldMetadata fieldMetadata, final String tableNamePrefix, final String rawName,
			final Object value, final SimpleType simpleType, final FeatureSource ...featureSources) {

		// if we have defined a field metadata, we use it
		if (fieldMetadata != null) {
			return new ExportableFieldMetadata(fieldMetadata, featureSources);
		}
		
		String alias = null;
		String name = DatabaseFactory.getCleanFieldName(AttributeUtilities.stripCGAPrefixes(rawName));

		if (alias == null) {
			alias = tryGetAlias(name);
		}

		/*
		 * string clipping and renaming may lead to an clashing attribute names at this point. 
		 * We do the renaming here.
		 */
		String cleanName = name;
		// Cleaning and clipping can make two raw names equal, so a number is appended to keep them
		// unique within the table; any rename is recorded as an info warning.
		name = getNamePreparator(tableNamePrefix).makeUniqueByNumber(name);

		if (!cleanName.equals(name)) {
			final String message = I18N.RENAMED_ATTRIBUTE_tempKey_TO_key_BECAUSE_OF_A_NAME_CLASH_OR_LENGTH_LIMIT_HIT_THE_ALIAS_IS_LEFT_UNCHANGED.value(cleanName, name);
			warnings.add(new Warning(CGAErrorLevel.CGAINFO, message));
		}
		
		// Booleans are stored as small integers and floats as doubles; other simple types yield
		// null.
		switch (simpleType) {
			case BOOL:
				return new ExportableFieldMetadata(name, alias, FieldType.esriFieldTypeSmallInteger, null, featureSources);
			case FLOAT:
				return new ExportableFieldMetadata(name, alias, FieldType.esriFieldTypeDouble, null, featureSources);
			case STR:
				return new ExportableFieldMetadata(name, alias, FieldType.esriFieldTypeString, null, featureSources);
		}

		return null;
	}

	/*
	 * Tries to find alias postfixes.
	 */
	private static String tryGetAlias(final String name) {

		for(int i = 0; i < SUMMARY_KEY_SUFFIXES.length; ++i) {

			final String keySuffix = SUMMARY_KEY_SUFFIXES[i];
			final String aliasSuffix = SUMMARY_ALIAS_SUFFIXES[i];

			if (name.endsWith(keySuffix)) {
				return name.substring(0, name.length() - keySuffix.length()) + aliasSuffix;
			}
		}

		return name;
	}

	public Warning[] getWarnings() {
		return warnings.toArray(new Warning[0]);
	}	
}
