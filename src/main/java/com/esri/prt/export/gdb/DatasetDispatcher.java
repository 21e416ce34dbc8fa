package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.formats.filegdb.FieldHandler;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.export.Activator;
import com.esri.prt.export.EncodeDetailProvider;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.Tuple2;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.util.ArrayUtilities;

public class DatasetDispatcher implements IFileGDBThread {

	private final static Log LOG = Activator.getDefault().log;

	private final static String SUFFIX_POINTS = "_ProcedurallyGeneratedPoints";
	private final static String SUFFIX_MULTIPOINTS = "_ProcedurallyGeneratedMultipoints";
	private final static String SUFFIX_LINES = "_ProcedurallyGeneratedLines";
	private final static String SUFFIX_POLYGONS = "_ProcedurallyGeneratedPolygons";
	private final static String SUFFIX_MULTIPATCH = "_ProcedurallyGeneratedMultipatches";

	/**
	 * Immutable fields (initialized in ctor, never change)
	 */
	private DatabaseWriter databaseWriter;
	private Set<String> featureClassPaths;
	private String primaryDatasetPath;
	private IFileGDBEncoderKeys.FeatureStrategy featureStrategy;

	/**
	 * Mutable fields
	 */
	private Map<String, RelationshipClassInfo> relationshipCache = new HashMap<String, RelationshipClassInfo>();
	private CoordSys coordSys = null;

	/**
	 * Ctor
	 * 
	 * @param databaseWriter
	 *            DatabaseWriter
	 * @param featureClassPaths
	 *            Set<String>
	 * @param primaryDatasetPath
	 *            String
	 * @param featureStrategy
	 *            FeatureStrategy
	 * @param coordSys
	 *            CoordSys, the null projection is used if null
	 */
	public DatasetDispatcher(DatabaseWriter databaseWriter, Set<String> featureClassPaths, String primaryDatasetPath,
			IFileGDBEncoderKeys.FeatureStrategy featureStrategy, CoordSys coordSys) {
		this.databaseWriter = databaseWriter;
		this.featureClassPaths = featureClassPaths;
		this.primaryDatasetPath = primaryDatasetPath;
		this.featureStrategy = featureStrategy;
		// A null coordinate system is replaced by the null projection, so coordSys is never null
		// when feature class writers are created.
		this.coordSys = coordSys != null ? coordSys : CoordSysFactory.getNullProjection();
	}

	/**
	 * Distributes all attributes of an IDerivable to the appropriate IDatasetWriter instances' internal data storage
	 * 
	 * @param model
	 *            CEModel
	 * @param derivable
	 *            IDerivable
	 * @param writeRelatedTables
	 *            If true, ignores relationship and writes straight to related table
	 */
	public void dispatchDerivable(CEModel model, IDerivable derivable, int initialShapeIndex, boolean writeRelatedTables,
			EncodeDetailProvider detailProvider) throws IOException {
		// LinkedHashSet keeps the order in which the attribute map returns names, so fields are
		// dispatched in that same order, and a name seen twice is dispatched only once.
		Set<String> scalarAttrs = new LinkedHashSet<>();
		Set<String> arrayAttrs = new LinkedHashSet<>();
		getObjectAttributeNames(model, derivable, scalarAttrs, arrayAttrs);

		// Save all attributes that are defined as part of the IDerivable into internal buffers
		for (String cgaName : scalarAttrs) {
			// Scalar attributes are dispatched before array attributes. The related-table foreign
			// key is written only by the first attribute that reaches that table (see the hasValue
			// check below), so this order decides which value sets the key's replication count.
			dispatchAttribute(new AttributeDispatcher(derivable, initialShapeIndex, cgaName, false), model, writeRelatedTables);
		}

		// Save all array attributes of "derivable" into internal buffers
		for (String cgaName : arrayAttrs) {
			dispatchAttribute(new AttributeDispatcher(derivable, initialShapeIndex, cgaName, true), model, writeRelatedTables);
		}

		// Log any warnings if there is a log requested
		if (detailProvider.isLogActive()) {
			FieldExporter fieldExporter = this.databaseWriter.getFieldExporter();
			FieldExporter.Warning[] warnings = fieldExporter.getWarnings();
			for (FieldExporter.Warning warning : warnings) {
				detailProvider.cgaError(initialShapeIndex, warning.status, warning.message);
			}
		}

	}

	private void dispatchAttribute(AttributeDispatcher attrDispatcher, CEModel model, boolean writeRelatedTables) {
		CEObjectAttributeMap cgaAttrMap = model.getAttributeMap();

		FieldExporter fieldExporter = this.databaseWriter.getFieldExporter();

		// Determine target feature class/related table
		attrDispatcher.targetDatasetPath = primaryDatasetPath;
		// The primary dataset is the default target. tryAssignRelatedTableWriter may later replace
		// the path, alias and gdbName with those of a related table.
		attrDispatcher.targetDatasetAlias = this.databaseWriter.getStoredDatasetAlias(model, attrDispatcher.attributeObject,
				attrDispatcher.targetDatasetPath);

		// Check if the client really wants to write directly to a related table (instead of using a relationship)
		if (writeRelatedTables && !tryAssignRelatedTableWriter(model, attrDispatcher)) {
			// The attribute is to be ignored, just exit
			return;
		}

		// Get value and type of the CGA attribute
		Object cgaValue = attrDispatcher.getCGAValue(cgaAttrMap);
		CGABackendInfo.SimpleType cgaType = attrDispatcher.getCGAType(cgaAttrMap);

		// Get the reader of the stored dataset, if any
		DatasetReader reader = this.databaseWriter.getStoredDatasetReader(model, attrDispatcher.attributeObject,
				attrDispatcher.targetDatasetPath);

		// Determine correct field metadata and target value
		if (attrDispatcher.targetDatasetPath.equals(primaryDatasetPath)) {
			// Disallow arrays on the model itself. While we are at it, we also ignore arrays in
			// relationships, even though the fields of related tables can be arrays. We can do
			// that because FieldExporter will automatically convert all arrays to JSON-strings.

			if (!attrDispatcher.isArrayAttribute) {
				FieldExporter.ExportableFieldMetadata fieldMD = getFieldMetadata(model, attrDispatcher.attributeObject, reader,
						this.primaryDatasetPath, attrDispatcher.cgaName, attrDispatcher.gdbName, cgaValue, cgaType);
				Object gdbValue = FieldHandler.cgaToGDB(fieldMD, cgaValue, cgaType);
				// No relationship for to-be-added values
				fieldExporter.addValue(this.primaryDatasetPath, attrDispatcher.initialShapeIndex, fieldMD, gdbValue, null);
			}

		} else if (attrDispatcher.relInfo != null) {
			// Whether the relevant related-table is part of a relationship with the model or not, we always
			// write the foreign key into the attribute table. The foreign key can be retrieved from the
			// relationship. We need to write it into the attribute table because FGDB supports only
			// simple spatial relationships, not general N-to-M relationships.

			FieldExporter.ExportableFieldMetadata fieldMD = getFieldMetadata(model, attrDispatcher.attributeObject, reader,
					attrDispatcher.targetDatasetPath, attrDispatcher.cgaName, attrDispatcher.gdbName, cgaValue, cgaType);
			Object gdbValue = FieldHandler.cgaToGDB(fieldMD, cgaValue, cgaType);
			// Relationship key for to-be-added values
			fieldExporter.addValue(attrDispatcher.targetDatasetPath, attrDispatcher.initialShapeIndex, fieldMD, gdbValue,
					attrDispatcher.relInfo);

			// Get the key value from CGA
			Object cgaKeyValue = AttributeDispatcher.getCGAValue(cgaAttrMap, attrDispatcher.attributeObject,
					attrDispatcher.relInfo.getPrimaryKey(), false);
			CGABackendInfo.SimpleType cgaKeyType = AttributeDispatcher.getCGAType(cgaAttrMap, attrDispatcher.attributeObject, attrDispatcher.relInfo
					.getPrimaryKey(), false);

			// Get foreign key field metadata
			String gdbForeignKeyName = attrDispatcher.relInfo.getForeignKey();
			FieldExporter.ExportableFieldMetadata fieldMDForeignKey = getFieldMetadata(model, attrDispatcher.attributeObject,
					reader, attrDispatcher.targetDatasetPath, null, gdbForeignKeyName, cgaKeyValue, cgaKeyType);
			// Check if there is already an entry for the specified field in FieldExporter
			if (!fieldExporter.hasValue(attrDispatcher.targetDatasetPath, attrDispatcher.initialShapeIndex, fieldMDForeignKey)) {
				// Now we add the relationship information using the addValue method because from here
				// on out it is only a field without actual values for the RID/OID of the relationship

				// Write using FieldExporter
				Object gdbForeignKey = FieldHandler.cgaToGDB(fieldMDForeignKey, cgaKeyValue, cgaKeyType);
				// If the value is not an array, convert it to an array
				Object[] gdbForeignKeys = replicateValue(gdbForeignKey, gdbValue);
				// If the key field is an array we make sure to enforce the cardinalities
				switch (attrDispatcher.relInfo.getCardinality()) {
				// These asserts run only with assertions enabled. Without them, a mismatch between
				// key count and cardinality passes through unchecked.
				case ONE_TO_ONE:
					assert (gdbForeignKeys.length == 1);
					break;
				case ONE_TO_MANY:
					assert (gdbForeignKeys.length >= 1);
					break;
				default:
					// no checks required for this case
					break;
				}

				// Write values into the column
				// Is it allowed to have null values here? if so we will have to do something about this
				fieldExporter.addValue(attrDispatcher.targetDatasetPath, attrDispatcher.initialShapeIndex, fieldMDForeignKey,
						gdbForeignKeys, attrDispatcher.relInfo);
			}
		} else {
			// We must catch other cases early on
			assert (false);
		}
	}

	/**
	 * Wraps "value" into an array if "wholeObject" is an array
	 * 
	 * @param value
	 *            Value to wrap
	 * @param wholeObject
	 *            Whole object that determines if we return an array or not
	 * @return Object[]
	 */
	private static Object[] replicateValue(Object value, Object wholeObject) {
		// Only Object[] counts as an array here. Primitive arrays and any other value give a
		// one-element result.
		if (wholeObject instanceof Object[]) {
			int count = ((Object[]) (wholeObject)).length;
			return ArrayUtilities.generate(value, count);
		}
		return new Object[] { value };
	}

	/**
	 * Creates the correct field metadata for "gdbName"
	 * 
	 * @param model
	 *            CEModel
	 * @param attributeObject
	 *            IAttributeObject
	 * @param reader
	 *            {@link IDatasetReader}
	 * @param datasetPath
	 *            {@link String}
	 * @param cgaName
	 *            {@link String}
	 * @param gdbName
	 *            {@link String}
	 * @param cgaValue
	 *            {@link Object}
	 * @param cgaType
	 *            {@link CGABackendInfo.SimpleType}
	 * @return {@link FieldExporter.ExportableFieldMetadata}
	 */
	private FieldExporter.ExportableFieldMetadata getFieldMetadata(CEModel model, IAttributeObject attributeObject,
			IDatasetReader reader, String datasetPath, String cgaName, String gdbName, Object cgaValue, CGABackendInfo.SimpleType cgaType) {

		// Try to get field metadata
		Map<String, FieldMetadata> fields = (reader != null) ? reader.getFields() : null;
		// fieldMD stays null when there is no stored dataset, or when it lacks the field.
		// FieldExporter then has to derive the metadata from the value and type alone.
		FieldMetadata fieldMD = (fields != null) ? fields.get(gdbName) : null;

		// Try to retrieve dataset ID
		CEObjectAttributeMap attributeMap = model.getAttributeMap();
		String datasetID = FileGDBImportSession.getDatasetID(attributeMap, attributeObject);

		// Get the field class
		FieldExporter fieldExporter = this.databaseWriter.getFieldExporter();

		FieldExporter.ExportableFieldMetadata exportableFieldMD = null;

		// The rule file and start rule attributes are restricted to the INITIALSHAPE feature
		// source. Every other attribute is allowed from both INITIALSHAPE and MODEL.
		if ("/ce/rule/ruleFile".equals(cgaName) || "/ce/rule/startRule".equals(cgaName)) {
			// These fields *should* come only from the initialShape
			exportableFieldMD = fieldExporter.getFieldMetadata(datasetPath, gdbName, cgaValue, cgaType, fieldMD,
					FeatureClassWriter.FeatureSource.INITIALSHAPE);
		} else {
			// Apparently, that's the default case
			exportableFieldMD = fieldExporter.getFieldMetadata(datasetPath, gdbName, cgaValue, cgaType, fieldMD,
					FeatureClassWriter.FeatureSource.INITIALSHAPE, FeatureClassWriter.FeatureSource.MODEL);
		}

		// Set domain if dataset ID is non-null
		if (datasetID != null && exportableFieldMD.getDomainName() != null && !exportableFieldMD.getDomainName().equals("")) {
			exportableFieldMD.setDomain(this.databaseWriter.getDomain(model, datasetID, exportableFieldMD.getDomainName()));
		}

		return exportableFieldMD;
	}

	/**
	 * Handles the case where the client wants to write directly to a related table instead of using a relationship
	 * 
	 * @param model
	 *            {@link CEModel}
	 * @param attrDispatcher
	 *            {@link AttributeDispatcher}
	 * @return False if the attribute is to be ignored, true otherwise
	 */
	private boolean tryAssignRelatedTableWriter(CEModel model, AttributeDispatcher attrDispatcher) {
		// Check if the client wants to write directly to a related table instead of using a relationship
		Tuple2<String, String> parsedName = FieldHandler.attributeNameToRelatedField(attrDispatcher.cgaName);
		// A null left part means the name does not address a related field. The method then
		// returns true, and the attribute stays on the primary dataset.
		if (parsedName.left != null) {
			// If this goes through, then we have the relationship name; check whether this relates to a relationship
			// class or a featureclass.

			tryResolveRelationship(attrDispatcher, model, parsedName.left);

			if (attrDispatcher.isRelatedAttribute()) {
				// Compare the attribute cardinality to the relationship cardinality
				if (!attrDispatcher.verifyCardinality()) {
					LOG.warning("The cardinality (" + (attrDispatcher.isArrayAttribute ? "array" : "scalar") + ") of the attribute '"
							+ attrDispatcher.cgaName + "' does not match the cardinality (" + attrDispatcher.relInfo.getCardinality()
							+ ") of the relationship '" + attrDispatcher.relInfo.getName() + "'. This attribute will be ignored.");
					return false;
				}

				attrDispatcher.targetDatasetPath = parsedName.left;

				// check for ambiguous writes for subsequent iterations
				if (this.featureStrategy != IFileGDBEncoderKeys.FeatureStrategy.REPLACE) {
					Set<com.esri.filegdb.util.IDatasetInfo> relationshipSources = this.databaseWriter.getExistingRelationshipSources(attrDispatcher.targetDatasetPath);
					if (relationshipSources.size() > 1) { // it is ambiguous when we've got more than one source -> warn the user
						LOG.warning("Existing related table '" + attrDispatcher.targetDatasetPath + "' for attribute '" + parsedName.right
								+ "' is referenced by multiple feature classes. Updating such a table is currently not supported. This attribute will be ignored.");
						return false;
					}
				}

				attrDispatcher.targetDatasetAlias = this.databaseWriter.getStoredDatasetAlias(model, attrDispatcher.attributeObject,
						attrDispatcher.targetDatasetPath);

				// Finally: assign the name of the secondary field (which corresponds to a field in a
				// related feature class)
				attrDispatcher.gdbName = parsedName.right;

				// Before writing to a column it is necessary to instantiate the related table
				this.databaseWriter.getTableWriter(attrDispatcher.targetDatasetPath,
						attrDispatcher.targetDatasetAlias, this.featureStrategy != IFileGDBEncoderKeys.FeatureStrategy.REPLACE);
			}
		}

		return true;
	}

	/**
	 * Checks whether the provided relationship name refers to an existing relationship or not
	 * 
	 * @param attrDispatcher
	 *            {@link AttributeDispatcher}
	 * @param model
	 *            {@link CEModel}
	 * @param relationshipName
	 *            {@link String}
	 */
	private void tryResolveRelationship(AttributeDispatcher attrDispatcher, CEModel model, String relationshipName) {
		// First try our cache
		RelationshipClassInfo relInfo = this.relationshipCache.get(relationshipName);

		// If there is no cache entry for the given relationship, look it up
		if (relInfo == null) {
			// Lookups are made relative to the primary dataset. Misses are not cached, so an
			// unknown name is looked up again on every attribute that uses it.
			relInfo = FileGDBImportSession.getRelationship(model, primaryDatasetPath, relationshipName);

			// If we found a relationship: add it to our cache
			if (relInfo != null) {
				this.relationshipCache.put(relationshipName, relInfo);
			}
		}

		// Names of feature classes are not treated as relationships
		if (featureClassPaths.contains(relationshipName)) {
			attrDispatcher.relInfo = null;
		} else {
			attrDispatcher.relInfo = relInfo;
		}

	}

	/**
	 * Method for obtaining AND creating a feature
	 * 
	 * @param model
	 *            CEModel
	 * @param derivable
	 *            IDerivable for which we write the feature
	 * @param initialShapeIndex
	 *            The index of the IInitialShape the feature belongs to
	 * @param shapeIndex
	 *            The index the shape for which we write the shape via the {@link FeatureClassWriter}
	 * @param flags
	 *            The FeatureSource flags that determine the source of this new feature
	 * @param shapeBuffer
	 *            The shape buffer to write
	 */

	public void writeFeature(CEModel model, IDerivable derivable, int initialShapeIndex, final int shapeIndex,
			final FeatureClassWriter.FeatureSource flags, final byte[] shapeBuffer, EncodeDetailProvider detailProvider,
			List<FileGDBEncoderExtension.LogStatistics> perMapIndicesLog) {

		// Get/create features in GDB ON UI Thread
		final IShapeBuffer.ShapeTypeE incomingShapeType = IShapeBuffer.ShapeTypeE.valueOf(shapeBuffer[0]);
		// These are one-element arrays so that the anonymous SWT block can hand its results back;
		// captured locals must be effectively final. They are read right after the block, so the
		// block must have completed by then.
		final String[] datasetPath = new String[1];
		final String[] datasetAlias = new String[1];

		// Dataset type and alias lookups are done on the SWT domain, synchronously.
		new EXE.SYNC(ExecDomain.SWT) {
			@Override
			public void run() {
				// Get geometry attr type from model (point, polyline, polygon, or multipatch)
				IShapeBuffer.ShapeTypeE storedShapeType = databaseWriter.getStoredDatasetShapeType(model, derivable);

				// Determine which feature class to write to
				datasetPath[0] = DatasetDispatcher.selectFeatureClassPath(primaryDatasetPath, flags, storedShapeType,
						incomingShapeType);
				datasetAlias[0] = databaseWriter.getStoredDatasetAlias(model, derivable, datasetPath[0]);
			}
		};

		// Statistics are logged against the resolved dataset path and then cleared, so each entry
		// is reported only once, on the first feature written after it was queued.
		if (detailProvider != null && perMapIndicesLog != null) {
			for (FileGDBEncoderExtension.LogStatistics stats : perMapIndicesLog) {
				detailProvider.logStats(databaseWriter.getName() + datasetPath[0], stats.isIndices, stats.contentType,
						stats.attributeMap);
			}
			perMapIndicesLog.clear();
		}

		// Get feature class from feature storage
		final IDatasetWriter[] featureClass = new IDatasetWriter[] { this.databaseWriter.getFeatureClassWriter(datasetPath[0],
				datasetAlias[0], primaryDatasetPath, incomingShapeType, this.coordSys, this.featureStrategy, flags) };

		// Make sure the feature class has been initialized via initializeTable1/2-Step processes which create the
		// feature classes
		assert (featureClass[0] instanceof FeatureClassWriter);

		// Actually write the feature on a FileGDB thread
		FILE_GDB_DOMAIN.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					databaseWriter.writeFeature(featureClass[0], flags, initialShapeIndex, shapeIndex, shapeBuffer);
				} catch (GeodatabaseException e) {
					LOG.severeNoDialog(e);
				}
			}
		}, Exec.SYNC);
	}

	/**
	 * Returns all relationships encountered during previous calls to {@link #dispatchDerivable}. The primary table
	 * and feature class paths written during the process are not in the result. The caller of this module should add
	 * them as necessary.
	 * 
	 * @return All relationships encountered during execution of this instance
	 */
	public Collection<RelationshipClassInfo> getEncounteredRelationships() {
		// This is a live view of the cache's values. Relationships resolved after this call also
		// appear in it.
		return relationshipCache.values();
	}

	/**
	 * Getter for the "primaryDatasetPath" field
	 * 
	 * @return "primaryDatasetPath" field
	 */
	public String getPrimaryDatasetPath() {
		return this.primaryDatasetPath;
	}

	/*
	 * Static helper functions
	 */

	/**
	 * Returns a list of attribute names that the specified derivable needs for export
	 * 
	 * @param model
	 *            CEModel
	 * @param derivable
	 *            IDerivable
	 * @param scalarAttrs
	 *            Will be filled with scalar attribute names (Java strings)
	 * @param arrayAttrs
	 *            Will be filled with array attribute names (Java strings)
	 */
	private static void getObjectAttributeNames(CEModel model, IAttributeObject derivable, Set<String> scalarAttrs,
			Set<String> arrayAttrs) {

		// Special rules for CGAShape: filter out "/shapeTree/localEdits" attributes
		for (String name : model.getAttributeMap().getNames(derivable.getUUID(), derivable.getSubObjId(), new HashSet<String>())) {
			// 1. Skip all source strings of attributes, they don't need to be in the export
			if (name.endsWith(".src")) {
				continue;
			}
			// 2. Skip all "/ce/*" attributes except for "/ce/rule/ruleFile" and "/ce/rule/startRule"
			else if (name.startsWith("/ce/") && !"/ce/rule/ruleFile".equals(name) && !"/ce/rule/startRule".equals(name)) {
				continue;
			}
			// 3. Skip all "/shapeTree/localEdits/*" attributes, because the modeler does not need those in the export
			else if (name.startsWith("/shapeTree/localEdits/")) {
				continue;
			}
			// 4. Skip "/arrayDimRows" attributes
			else if (name.startsWith("/arrayDimRows/")) {
				continue;
			}
			// 5. Skip array attributes, they are collected separately
			else if (model.getAttributeMap().hasArray(derivable, name) == true) {
				continue;
			}

			scalarAttrs.add(name);
		}

		model.getAttributeMap().getArrayNamesObjectAndParent(derivable, arrayAttrs);
	}

	/**
	 * Returns the full (relative) path of the feature class to write to, based on the feature source and the shape
	 * type.
	 * 
	 * @param primaryDatasetPath
	 *            Path of the primary feature class
	 * @param flags
	 *            The FeatureSource of the feature
	 * @param storedShapeType
	 *            Shape type of the stored dataset
	 * @param incomingShapeType
	 *            Shape type of the feature to write
	 * @return Unique full path to the feature class
	 */
	private static String selectFeatureClassPath(String primaryDatasetPath, FeatureClassWriter.FeatureSource flags,
			IShapeBuffer.ShapeTypeE storedShapeType, IShapeBuffer.ShapeTypeE incomingShapeType) {

		// Use the MODEL-FeatureSource as single differentiator where users need to be able to choose one of
		// multiple feature classes. This is the case when the user employs the CGA command "convertToGeometry"
		if (flags.equals(FeatureClassWriter.FeatureSource.MODEL)) {
			return primaryDatasetPath + selectSuffix(incomingShapeType);
		}

		// In all other cases, we have a flat structure: the primary feature class
		return primaryDatasetPath;
	}

	/**
	 * M, Z, ZM and general variants map to the same suffix as their base geometry, so each
	 * geometry family shares one feature class.
	 */
	private static String selectSuffix(IShapeBuffer.ShapeTypeE shapeType) {
		// Filter shape types
		switch (shapeType) {
		case shapePoint:
		case shapePointM:
		case shapePointZ:
		case shapePointZM:
		case shapeGeneralPoint:
			return SUFFIX_POINTS;
		case shapeMultipoint:
		case shapeMultipointM:
		case shapeMultipointZ:
		case shapeMultipointZM:
		case shapeGeneralMultipoint:
			return SUFFIX_MULTIPOINTS;
		case shapePolyline:
		case shapePolylineM:
		case shapePolylineZ:
		case shapePolylineZM:
		case shapeGeneralPolyline:
			return SUFFIX_LINES;
		case shapePolygon:
		case shapePolygonM:
		case shapePolygonZ:
		case shapePolygonZM:
		case shapeGeneralPolygon:
			return SUFFIX_POLYGONS;
		case shapeMultiPatchM:
		case shapeMultiPatch:
		case shapeGeneralMultiPatch:
			return SUFFIX_MULTIPATCH;
		default:
			return null;
		}
	}

}
