/*
 * Exports generated models and start shapes into a geodatabase on disk, with one dataset per
 * enabled scene layer. The wizard calls (initialize, validateExtensionOptions and checkOptions)
 * fill the general settings and per-layer options from the layer context factory, which
 * getLayerContextFactory or updateLayerOptions must set first. generateInit then opens a
 * DatabaseWriter, records the job's derivables in order and builds one DatasetDispatcher per
 * layer. Later callbacks index that list by derivable index. closeStream, the report callbacks and
 * logStats feed the dispatchers, the field exporter and the log buffer until done flushes the
 * database, writes the workspace XML and restores inspector polling.
 */
package com.esri.prt.export.gdb;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdbapi.Driver;
import com.esri.formats.filegdb.DatabaseFactory;
import com.esri.formats.filegdb.DatabaseReader;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.ByteArraySeekableOutputStream;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.export.AbstractEncoderExtension;
import com.esri.prt.export.Activator;
import com.esri.prt.export.ExportUtilities;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.I18N;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.ILayerContextFactory;
import com.esri.prt.export.LayerSettingsPage;
import com.esri.prt.export.PRTModelExportContext;
import com.esri.prt.export.TerrainGeneralSettings;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.environment.CEPanoramaLayer;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CETransientLayerSource;
import com.procedural.cga.CGAUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;

/**
 * A FileGDB Encoder extension.
 */
public class FileGDBEncoderExtension extends AbstractEncoderExtension implements IFileGDBEncoderKeys, ITerrainExportSupport {


	/**
	 * The logger.
	 */
	private static final Log LOG = Activator.getDefault().log;

	/**
	 * Char delimiter of shape buffer id.
	 */
	private static final char BUFFER_ID_DELIMITER = '_';
	
	public static final String[] SUPPORTED_DATASET_TYPES = { "Feature Class", "Table", "Relationship Class" };

	private static final String XML_EXT = ".xml";
	
	/**
	 * Holds the arguments of one logStats call as passed, without copying. closeStream hands the
	 * whole buffer to every writeFeature call.
	 */
	public static class LogStatistics
	{
		public int[] isIndices;
		public AbstractCodecInfo.ContentType contentType;
		public Map<String, Object> attributeMap;
		
		public LogStatistics(int[] isIndices, AbstractCodecInfo.ContentType contentType, Map<String, Object> attributeMap)
		{
			this.isIndices = isIndices;
			this.contentType = contentType;
			this.attributeMap = attributeMap;
		}
	}
	
	
	/**
	 * Shape buffer Stream.
	 */
	private static class ShapeBufferStream extends ByteArraySeekableOutputStream {

		/**
		 * The buffer id.
		 */
		private String bufferID;

		/**
		 * Instantiates a new shape buffer stream.
		 *
		 * @param bufferID the buffer id
		 */
		public ShapeBufferStream(final String bufferID) {
			super(1048576);
			this.bufferID = bufferID;
		}

		/**
		 * Gets the buffer id.
		 *
		 * @return the buffer id
		 */
		public String getBufferID() {
			return bufferID;
		}

	}
	
	/**
	 * Derives the destination geodatabase folder and its sibling workspace XML file from an output
	 * folder and a database name. gdbSrc is only stored and returned.
	 */
	public static class StorageLocations
	{
		File gdbDst;
		File xmlDst;
		File gdbSrc;
		
		public StorageLocations(final File outputPath, final String gdbName, final File gdbSrc)
		{
			// A missing suffix is appended, so "city" gives city.gdb and city.xml. "city.gdb" is
			// kept as it is, which avoids a double suffix.
			final String gdbFileName = (gdbName.endsWith(".gdb")) ? gdbName : gdbName + ".gdb";
			
			this.gdbSrc = gdbSrc;
			gdbDst = new File(outputPath, gdbFileName);
			xmlDst = new File(outputPath, gdbFileName.replace(".gdb", ".xml"));
		}
		
		public File getDstGDB()
		{
			return gdbDst;
		}
		
		public File getDstXML()
		{
			return xmlDst;
		}
		
		public File getSrcGDB()
		{
			return gdbSrc;
		}
		
		/**
		 * generateInit calls this before it opens the database writer, and done undoes it in its
		 * finally block, so the inspector does not poll the folder while it is being written.
		 */
		public void preventPolling()
		{
			Inspector.preventPolling(gdbDst);
		}

		public void allowPolling()
		{
			Inspector.allowPolling(gdbDst);
		}
	}
	
	/**
	 * FGDB encoder generator settings.
	 */
	public static class GeneralSettings extends TerrainGeneralSettings {
		
		/**
		 * Empty by default, and validate rejects an empty name. When an editor is active,
		 * initialize fills it from the editor resource, and validateExtensionOptions replaces it
		 * with its cleaned form.
		 */
		@AdaptableField(name = "Geodatabase Name", 
				prefix = "010100000", 
				tooltip = "Name of the geodatabase.")
		public String gdbName = "";

		
		/**
		 * Drives the per-layer switch in validateExtensionOptions and, through
		 * requiresIdentityRule, the generate context.
		 */
		@AdaptableField(name = "Export Features", 
				prefix = "010160000", 
				tooltip = "Choose which feature type to export. 'Models and Shapes' writes the start shapes "
						+ "and their generated models into two separate feature classes. 'Models' only writes the "
						+ "generated model into a multipatch feature class. 'Shapes' only writes the start shape "
						+ "into a feature class and disregards the model generation.")
		public ExportFeatures exportFeatures = ExportFeatures.MODELS_AND_SHAPES;

		/**
		 * generateInit combines this flag with each layer's feature strategy to decide whether
		 * object attributes are dispatched. Relationships from the next field only take effect
		 * when those attributes are dispatched.
		 */
		@AdaptableField(name = "Export object attributes", prefix = "0102500000", tooltip = "Include object attributes in the feature class.")
		public boolean exportObjectAttributes = true;
		
		@AdaptableField(name = "Export dataset relationships", prefix = "0102600000", tooltip = "Create related dataset from prefixed object attributes.")
		public boolean exportTableRelationships = true;
		
		/**
		 * Hides the inherited "Export Geometry" field from the settings UI.
		 */
		public GeneralSettings() {
			super("General Settings", "0");
			getFieldInfo("Export Geometry").getAdapter().setVisible(false);
		}

		/**
		 * Builds a fresh StorageLocations on each call from the current outputPath and gdbName, so
		 * results follow later edits. No source database is set.
		 */
		public StorageLocations getLocations()
		{
			return new StorageLocations(new File(outputPath), gdbName, null);
		}
		
		@Override
		public String validate() {

			if (outputPath.isEmpty()) {
				return I18N.ICommonEncoderKeys_EEO_S_PATH_MUST_NOT_BE_EMPTY.value("Output Path");
			} else if (gdbName.isEmpty()) {
				return I18N.EEO_S_GDB_NAME_MUST_NOT_BE_EMPTY.value("Geodatabase Name");
			}

			return null;
		}

	}	
	
	public enum ExportFeatures
	{
		MODELS_AND_SHAPES("Models and Shapes"),
		MODELS("Models"),
		SHAPES("Shapes"),
		
		;
		
		private String label;

		private ExportFeatures(String label)
		{
			this.label = label;
		}
		
		@Override
		public String toString()
		{
			return label;
		}

		/**
		 * Only SHAPES returns true. getGenerateContext passes the flag on to
		 * ExportUtilities.getGenerateContext.
		 */
		public boolean requiresIdentityRule()
		{
			switch(this)
			{
			case MODELS_AND_SHAPES: return false;
			case MODELS: return false;
			case SHAPES: return true;
			}
			return false;
		}

		/**
		 * Returns false for every constant.
		 */
		public boolean requiresErrorFallback()
		{
			switch(this)
			{
			case MODELS_AND_SHAPES: return false;
			case MODELS: return false;
			case SHAPES: return false;
			}
			return false;
		}


		
	}
	
	/**
	 * The general settings.
	 */
	private GeneralSettings generalSettings = new GeneralSettings();

	/**
	 * The storage locations.
	 */
	private StorageLocations storageLocations;
	
	/**
	 * The database writer.
	 */
	private DatabaseWriter databaseWriter;

	/**
	 * The derivables.
	 */
	private List<IDerivable> derivables;

	/**
	 * The dataset dispatchers.
	 */
	private Map<CELayer, DatasetDispatcher> datasetDispatchers;

	/**
	 * The layer context factory.
	 */
	private FileGDBLayerContextFactory layerContextFactory;

	/**
	 * Filled by logStats in arrival order and passed to each DatasetDispatcher.writeFeature call.
	 */
	private LinkedList<LogStatistics> logStatBuffer = new LinkedList<>();

	
	@Override
	public void updateFlags(String fieldName, ISimpleAnnotated an, Flags flags) {
		super.updateFlags(fieldName, an, flags);

		if (fieldName.equals("globalScalingFactor")) {
			// the global scaling factor is derived from the scene and not shown
			flags.set(Flags.Flag.HIDDEN);
		}
		
	}
	
	@Override
	public EncoderOptions initialize(final CEModel model, final EncoderOptions eo) {
		
		// Starts from the base options. When a CE editor is active, it points outputPath at that
		// project's models folder and makes a cleaned database name from the editor resource's
		// file name without its extension.
		final EncoderOptions ret = super.initialize(model, eo);
		final IEditorPart activeModelEditor = CGAUtilities.getActiveCEEditor(false);
		if (activeModelEditor != null) {
			
			// compute path to models folder		
			final File fsFolder = CEProjectFolders.getFSFolder(CEFolder.MODELS, activeModelEditor, false);
			generalSettings.outputPath = fsFolder.getAbsolutePath();

			// compute a valid database name from the editor resource
			final String fileName = TextUtilities.stripFileExtension(EditorUtilities.getResource(activeModelEditor).getName());
			generalSettings.gdbName = DatabaseFactory.getCleanDatabaseName(fileName);
		}

		// The terrain mode is reset to none on every initialization, whatever was chosen before.
		generalSettings.terrainMode = ETerrainMode.TERRAIN_NONE;

		// Scene unit length in meters, defaulting to 1 when there is no model or no scene
		// coordinate system.
		double scaleToMeter = 1;
		if (model != null && model.getSceneCS() != null) {
			scaleToMeter = model.getSceneCS().getToMeter();

		}
		
		// Near-zero factors are skipped so the reciprocal cannot blow up. For example, toMeter
		// 0.3048 gives a globalScalingFactor of about 3.2808, and a meter-based scene gives 1.0.
		if (Math.abs(scaleToMeter) > 1e-05) {
			ret.put("globalScalingFactor", 1.0 / scaleToMeter);
		}
		
		ret.put("triangulateMeshes", Boolean.FALSE);
		
		// writeLog is forced on only when the key is already among the options; no new key is
		// added.
		if (ret.containsKey("writeLog")) {
			ret.put("writeLog", Boolean.valueOf(true));
		}
		
		return ret;
	}

	
	@Override
	protected boolean allowLayerExport(final CELayer layer, final List<ILayerContext> layerContextList, final Map<String, LayerEncoderOption> layerEncoderOptions) {

		// getLayerIndex returns -1 when the layer has no context in the list, and such layers are
		// never exported. Otherwise the factory's per-layer enabled flag decides.
		final int layerIndex = getLayerIndex(layer, layerContextList);
		if(layerIndex==-1)
		{
			return false;
		}
		return layerContextFactory.isLayerEnabled(layerIndex);
	}

	@Override
	public void setPath(final String path) {
		super.setPath(path);
		// Keeps outputPath in step with the base path, so getFileDir and getLocations see the new
		// folder.
		generalSettings.outputPath = path;
	}

	@Override
	public File getFileDir() {
		return new File(generalSettings.outputPath);
	}

	/**
	 * Adds the derivable's layer name, UID and object attributes to its map through the
	 * FileBasedEncoderExtension helpers.
	 */
	public void visitDerivable(GenerateJob job, MegaMap mm, IDerivable d) {
		FileBasedEncoderExtension.addLayerNameAndUID(mm, d); // encode derivable name into derivables map
		FileBasedEncoderExtension.addObjectAttributes(mm, d);
	}

	@Override
	public void addOptions(final AbstractExportContext context) {
		super.addOptions(context);

		// FGDB General Settings
		generalSettings.addOptions(context);
	}

	@Override
	public void validateExtensionOptions(final IWizardPage page, final EncoderOptions eo) {
		super.validateExtensionOptions(page, eo);

		// Terrain simplification can only be edited when a terrain mode other than none is
		// selected.
		generalSettings.setEnabled("Simplify Terrain Meshes",
				generalSettings.terrainMode != ETerrainMode.TERRAIN_NONE);

		if (page != null) {

			// replace the database name by its cleaned form
			final String newName = DatabaseFactory.getCleanDatabaseName(generalSettings.gdbName);
			// The field is updated asynchronously on the SWT thread, bound to the page control
			// through GuardedRunnable. When validation runs again with the cleaned name, the
			// equality check stops a further update.
			if (!newName.equals(generalSettings.gdbName)) {

				ExecDomain.SWT.schedule(new GuardedRunnable(new Widget[] { page.getControl() }) {
					protected void runGuarded() throws Throwable {

						generalSettings.getFieldInfo("Geodatabase Name").trySet(newName);
					}
				}, Exec.ASYNC);
			}
		}

		// The three per-layer arrays are read from the options and changed in place, indexed like
		// layerUID. They must be at least as long as the layerUID array.
		final String[] layerUIDsList = (String[]) eo.get("layerUID");
		final boolean[] generateModels = (boolean[]) eo.get("generateModels");
		final String[] encodeInitialShapeList = (String[]) eo.get("encodeInitialShapes");

		// Terrain layers always encode a multipatch initial shape and no models. Other layers
		// follow exportFeatures: for example, MODELS on a polygon layer sets generateModels to
		// true and the initial shape type to shapeNull.
		for (int i = 0; i < layerUIDsList.length; i++) {
			if(layerContextFactory.isTerrainLayer(i))
			{
				generateModels[i] = Boolean.FALSE;
				encodeInitialShapeList[i] = IShapeBuffer.ShapeTypeE.shapeGeneralMultiPatch.name();
			}
			else if (!layerContextFactory.isLayerEnabled(i))
			{
				// "Export Layer" off: neither models nor start shapes are encoded for the layer.
				generateModels[i] = Boolean.FALSE;
				encodeInitialShapeList[i] = IShapeBuffer.ShapeTypeE.shapeNull.name();
			}
			else
			{
				final IShapeBuffer.ShapeTypeE shapeType = layerContextFactory.getFeatureShapeType(i);
				switch(generalSettings.exportFeatures)
				{
				case MODELS_AND_SHAPES:
					generateModels[i] = Boolean.TRUE;
					encodeInitialShapeList[i] = shapeType.name();
					break;
				case MODELS:
					generateModels[i] = Boolean.TRUE;
					encodeInitialShapeList[i] = IShapeBuffer.ShapeTypeE.shapeNull.name();
					break;
				case SHAPES:
					generateModels[i] = Boolean.FALSE;
					encodeInitialShapeList[i] = shapeType.name();
					break;
				}
			}
		}
	}
	

	@Override
	public boolean checkOptions(final IWizardPage page, final EncoderOptions eo) {

		// Base checks run first. If one fails, this method returns at once and leaves any page
		// message to the base class.
		if (super.checkOptions(page, eo) == false) {
			return false;
		}

		// if the page is instance of a WizardPage we can set the error message
		WizardPage wp = null;
		if (page instanceof WizardPage) {
			wp = (WizardPage) page;

		}

		// validate general settings
		String errorMsg = null;
		// A validation error stops the check; it is shown when there is a wizard page to show it on.
		if ((errorMsg = generalSettings.validate()) != null) {
			if (wp != null) {
				wp.setErrorMessage(errorMsg);
			}
			return false;
		}

		// check if there is an existing geodatabase with the same name
		Map<String, IDatasetReader> datasetReaders = new HashMap<>();
		final File gdbFile = generalSettings.getLocations().getDstGDB();
		// An existing database must not be locked and must be readable. The native reader is
		// destroyed in finally even when listing its datasets throws, and a read failure becomes a
		// page message.
		if (gdbFile.exists() == true) {

			// check if the gdbPath is locked
			if (Driver.hasLockFiles(gdbFile)) {

				// may not write while locked
				if (wp != null) {
					wp.setErrorMessage(I18N.THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK.value());
				}
				return false;
			}

			try {

				final DatabaseReader databaseReader = DatabaseReader.create(XFile.get(gdbFile));
				try {

					// traverse all dataset readers from existing database
					for (final IDatasetReader dsr : databaseReader.getDatasetReaders()) {
						datasetReaders.put(dsr.getPath(), dsr);
					}
				} finally {

					// clear native reference
					DatabaseReader.destroy(databaseReader);
				}

			} catch (GeodatabaseException e) {
				if (wp != null) {
					wp.setErrorMessage(I18N.ERROR_WHILE_TRYING_TO_READ_EXISTING_GEODATABASE_e_getMessage.value(e.getMessage()));
				}
				return false;
			}
		}

		// check if file access is legal for new file
		if (gdbFile.getParentFile().canWrite() == false) {

			// may not write into the target path
			if (wp != null) {
				wp.setErrorMessage(I18N.THE_TARGET_PATH_IS_NOT_WRITEABLE.value());
			}
			return false;
		}

		// count enabled layers and check their feature strategy
		int allowedFeatureClasses = 0;
		// Layer checks only run on a LayerSettingsPage. On other pages the count stays 0, and the
		// minimum of one enabled layer is not enforced.
		if (page instanceof LayerSettingsPage) {

			final LayerSettingsPage lsp = (LayerSettingsPage) page;

			// check if we have enabled layers
			@SuppressWarnings("unchecked")
			final List<ILayerContext> layerContextList = ((PRTModelExportContext) lsp.getWizard().getContext())
					.getLayerContextList();
			for (ILayerContext lc : layerContextList) {

				final FileGDBLayerContextFactory.FileGDBLayerContext fgdblc = (FileGDBLayerContextFactory.FileGDBLayerContext) lc;

				final int layerIndex = fgdblc.getLayerIndex();

				// check for enabled layer
				if (layerContextFactory.isLayerEnabled(layerIndex)) {
					allowedFeatureClasses++;

					// check if the destination table is of type feature class
					if (datasetReaders != null && layerContextFactory.getFeatureStrategy(layerIndex) != FeatureStrategy.REPLACE) {
						final String targetDatasetPath = new StringBuilder(Character.toString('\\')) //$NON-NLS-1$
								.append(layerContextFactory.getName(layerIndex)).toString();
						final IDatasetReader dr = datasetReaders.get(targetDatasetPath);
						if (dr != null && (dr instanceof FeatureClassReader) == false) {
							if (wp != null) {
								wp.setErrorMessage(I18N.THE_EXISTING_DATASET_targetPath_IS_NOT_A_FEATURE_CLASS_AND_CAN_ONLY_BE_REPLACED_NOT_UPDATED.value(targetDatasetPath));
							}
							return false;
						}
					}
				}
			}

			// must export at least one feature class
			if (allowedFeatureClasses == 0) {
				if (wp != null) {
					wp.setErrorMessage(I18N.NEED_AT_LEAST_ONE_ENABLED_LAYER_FEATURE_CLASS.value());
				}
				return false;
			}
		}

		// Clears an earlier error message once every check has passed.
		if (wp != null) {
			wp.setErrorMessage(null);
		}
		return true;
	}

	@Override
	public CEModelGenerateContext getGenerateContext(CEModel model, List<IDerivable> derivables, final EncoderOptions eo) {
		return ExportUtilities.getGenerateContext(model, derivables, generalSettings.exportFeatures.requiresIdentityRule());
	}

	@Override
	public void generateInit(final GenerateJob job, final EncoderOptionsList restrictedEol) throws Exception {
		super.generateInit(job, restrictedEol);

		// When logging is active, every general-setting field is copied into an options object
		// built from the last restricted encoder info. Enums are stored by their label, for
		// example "Models and Shapes".
		if (edProvider.isLogActive() == true) {

			// log current general settings
			final EncoderOptions eo = new EncoderOptions(restrictedEol.getLast().getEncoderInfo());
			for (FieldInfo fi : generalSettings.getFieldInfos()) {
				Object obj = fi.getAdapter().get(); 
				if(obj instanceof Enum<?>)
				{
					eo.put(fi.getField(), obj.toString());
				}
				else
				{
					eo.put(fi.getField(), obj);
				}
			}
			edProvider.addOptions(eo);
		}

		// Captured once per export; done later uses this same object to write the XML and restore
		// polling.
		storageLocations = generalSettings.getLocations();

		// do not let the inspector poll while we write into the database
		storageLocations.preventPolling();

		// domains are only exported into a new database
		final boolean skipDomainExport = XFile.get(storageLocations.getDstGDB()).exists();

		// configure database writer
		databaseWriter = DatabaseWriter.create(XFile.get(storageLocations.getDstGDB()));
		if (skipDomainExport == false) {

			// copy the session domains into the new database
			databaseWriter.getDomains().putAll(FileGDBImportSession.getFGDBSessionDomains(getModel()));
		}

		// Options are keyed by layer UUID string, which is the key
		// getFeatureClassOptionsFromDerivable looks up.
		final Map<String, FileGDBLayerContextFactory.FeatureClassOptions> featureClassOptionsList = FileGDBLayerContextFactory.FeatureClassOptions.getOptions(layerContextFactory);

		// map background encoding state to layers
		final int derivableCount = job.getDerivables().length;
		// Derivables are copied in job order. A position in this list is the derivable index that
		// closeStream and dispatchReport use.
		derivables = new ArrayList<>(derivableCount);
		CollectionUtilities.append(derivables, job.getDerivables());

		// collect the dataset paths of all enabled derivables
		final Set<String> excludeDatasetPaths = new HashSet<>();
		// The first pass collects the target paths of all enabled derivables before any dispatcher
		// exists, so every dispatcher receives the complete set. Duplicate paths collapse in the
		// set.
		for (int derivableIndex = 0; derivableIndex < derivables.size(); derivableIndex++) {
			final IDerivable d = derivables.get(derivableIndex);

			final FileGDBLayerContextFactory.FeatureClassOptions fco = getFeatureClassOptionsFromDerivable(featureClassOptionsList, d);
			if (fco.enabled == true) {
				excludeDatasetPaths.add(tryGetFeatureClassPath(getModel(), d, fco.name));
			}
		}

		datasetDispatchers = new HashMap<>();
		// The second pass creates one dispatcher per layer object on that layer's first enabled
		// derivable and reuses it for the rest. The dataset path comes from that first derivable.
		for (int derivableIndex = 0; derivableIndex < derivables.size(); derivableIndex++) {
			final IDerivable d = derivables.get(derivableIndex);

			final FileGDBLayerContextFactory.FeatureClassOptions fco = getFeatureClassOptionsFromDerivable(featureClassOptionsList, d);
			if (fco.enabled == true) {
				final CELayer layerObject = (CELayer) d.getContainer();

				DatasetDispatcher datasetDispatcher = datasetDispatchers.get(layerObject);
				if (datasetDispatcher == null) {

					final String datasetPath = tryGetFeatureClassPath(getModel(), d, fco.name);
					datasetDispatcher = new DatasetDispatcher(databaseWriter, excludeDatasetPaths, datasetPath, fco.featureStrategy, getModel().getSceneCS());
					datasetDispatchers.put(layerObject, datasetDispatcher);
				}

				// Object attributes are dispatched only when enabled in the settings and when the
				// layer's strategy is not UPDATE_GEOMETRY.
				final boolean dispatchObjects = generalSettings.exportObjectAttributes && fco.featureStrategy != FeatureStrategy.UPDATE_GEOMETRY;
				if (dispatchObjects) {
					datasetDispatcher.dispatchDerivable(getModel(), d, derivableIndex, generalSettings.exportTableRelationships, edProvider);
				}
			}
		}
	
		// prepare writing into database
		databaseWriter.makeWriteable();
	}

	/**
	 * Content, content type and open mode are ignored. Each call returns a new in-memory stream
	 * that keeps the logical id for closeStream to parse.
	 */
	public OutputStream createStream(final String content, final AbstractCodecInfo.ContentType contentType, final String logicalID, final IPRTDelegate.OpenMode open) throws IOException {

		// the logical id is kept as buffer id of the stream
		return new ShapeBufferStream(logicalID);
	}

	public void closeStream(final OutputStream stream, final int[] isIndices) throws IOException {
		// A call with any number of indices other than one throws before the stream is read or
		// closed.
		if (isIndices.length != 1) {
			throw new IllegalArgumentException("Need exactly one feature per stream.");
		}

		final int isIndex = isIndices[0];

		// Streams of any other type are neither written nor closed here.
		if (stream instanceof ShapeBufferStream) {
			final ShapeBufferStream sbs = (ShapeBufferStream) stream;
			try {

				final byte[] shapeBuffer = sbs.getWrittenBytes();
				// Empty buffers write nothing, but the stream is still closed in finally.
				if (shapeBuffer.length > 0) {
					// The single index isIndex is used as a position in the derivables list filled
					// in generateInit, so that list must be built before any stream is closed.
					final IDerivable d = derivables.get(isIndex);
					final CELayer layerObject = (CELayer) d.getContainer();

					final DatasetDispatcher datasetDispatcher = datasetDispatchers.get(layerObject);

					final String logicalID = sbs.getBufferID();

					// retrieve base part index from encoded logical id
					final int basePartIndex = Integer.valueOf(logicalID.substring(0, logicalID.lastIndexOf(BUFFER_ID_DELIMITER)));

					// retrieve feature source from encoded logical id
					final FeatureClassWriter.FeatureSource featureSource = FeatureClassWriter.FeatureSource.fromBufferID(logicalID);

					datasetDispatcher.writeFeature(getModel(), d, isIndex, basePartIndex, featureSource, shapeBuffer, edProvider, logStatBuffer);
				}

			} finally {
				sbs.close();
			}
		}
	}

	/**
	 * Runs in the given context without forking and without cancellation. It flushes, writes the
	 * workspace XML from all dispatchers, then destroys the writer. A GeodatabaseException is
	 * logged and skips the remaining database steps. The finally block drops the dispatchers and
	 * restores polling in both cases, and the export log is written afterwards from the writer's
	 * base name.
	 */
	@Override
	public void done(final IRunnableContext context) {
		try {
			context.run(false, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					try {
						monitor.subTask(I18N.FLUSHING_DATABASE.value()); 
						databaseWriter.flush();

						monitor.subTask(I18N.WRITING_ARCGIS_WORKSPACE_XML.value());
						databaseWriter.createWorkspaceXML(storageLocations.xmlDst, datasetDispatchers.values());

						DatabaseWriter.destroy(databaseWriter);
					} catch (final GeodatabaseException e) {
						LOG.severeNoDialog(e);
					} finally {
						datasetDispatchers = null;

						// allow inspector poll again
						storageLocations.allowPolling();
					}

					monitor.subTask(I18N.WRITING_EXPORT_LOG.value());
					writeExportLog(databaseWriter.getBaseName());
				}
			});
		} catch (Exception ex) {

			// do not block encoder in case of exception
			LOG.severeNoDialog(ex);
		}
	}

	/**
	 * Returns false.
	 */
	public boolean streamsAlwaysSeekable() {
		return false;
	}

	@Override
	public boolean hasPerLayerOptions() {
		return true;
	}

	@Override
	public boolean isSupportedLayer(CELayer layer) {
		if(super.isSupportedLayer(layer)==false)
		{
			return false;
		}
		
		// Panorama layers are rejected even when the base class accepts them.
		if(layer instanceof CEPanoramaLayer)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public ILayerContextFactory getLayerContextFactory(final LinkedHashMap<String, LayerEncoderOption> globalLeos, final List<ILayerContext> layerContextList, final List<PRTModelExportContext.ExportLayer> exportLayerList) {
		// The stored factory is read by allowLayerExport, validateExtensionOptions, checkOptions
		// and generateInit, so this must run before they do.
		return layerContextFactory = new FileGDBLayerContextFactory(globalLeos, layerContextList, exportLayerList);
	}

	@Override
	public void updateLayerOptions(final LinkedHashMap<String, LayerEncoderOption> leos, ILayerContextFactory lcf) {
		// Replaces the stored factory and ignores leos. A factory of another type makes the cast
		// throw ClassCastException.
		this.layerContextFactory = (FileGDBLayerContextFactory) lcf;
	}

	@Override
	public ETerrainMode getTerrainMode() {
		return generalSettings.terrainMode;
	}

	@Override
	public boolean doSimplifyTerrain() {
		return generalSettings.simplifyTerrain;
	}
	
	
	@Override
	public CEClient.Status cgaReportBool(int derivableIndex, int reportIndex, String name, boolean value) {
		// The three report callbacks differ only in the SimpleType they pass to dispatchReport.
		return dispatchReport(derivableIndex, reportIndex, name, value, CGABackendInfo.SimpleType.BOOL);
	}

	@Override
	public CEClient.Status cgaReportFloat(int derivableIndex, int reportIndex, String name, double value) {
		return dispatchReport(derivableIndex, reportIndex, name, value, CGABackendInfo.SimpleType.FLOAT);
	}

	@Override
	public CEClient.Status cgaReportString(int derivableIndex, int reportIndex, String name, String value) {
		return dispatchReport(derivableIndex, reportIndex, name, value, CGABackendInfo.SimpleType.STR);
	}

	@Override
	public CEClient.Status logStats(String type, int[] isIndices, AbstractCodecInfo.ContentType contentType, Map<String, Object> attributes)
	{
		// The type argument is ignored. Each call appends one entry holding the given array and
		// map.
		logStatBuffer.add(new LogStatistics(isIndices, contentType,attributes));
		return CEClient.Status.STATUS_OK;
	}
	
	private CEClient.Status dispatchReport(int derivableIndex, int reportIndex, String name, Object value, CGABackendInfo.SimpleType type) {

		// Needs generateInit to have run, because the writer, the derivables and the dispatchers
		// all come from it.
		FieldExporter fieldExporter = databaseWriter.getFieldExporter();

		
		try {
			
			final IDerivable d = derivables.get(derivableIndex);
			final CELayer layerObject = (CELayer) d.getContainer();
			final DatasetDispatcher datasetDispatcher = datasetDispatchers.get(layerObject);
			// The field metadata is looked up under the layer dispatcher's primary dataset path
			// and tagged with the MODEL feature source. The value is then recorded for this
			// derivable index and report index.
			final String datasetPath = datasetDispatcher.getPrimaryDatasetPath();
			
			// add report field value to current derivable index
			fieldExporter.addReport(derivableIndex, reportIndex, fieldExporter.getFieldMetadata
			(
				datasetPath, name, value, type, null, FeatureClassWriter.FeatureSource.MODEL
			), value, type);

		} catch (IllegalArgumentException e) {

			// the report field exists already with an incompatible type
			LOG.warning("Ignored a report value: the field for report '"+name+"' (" + type + ") already exists but with incompatible type '" + e.getMessage()
					+ "', please verify that object attributes and report names do not conflict.");
		}

		// STATUS_OK is returned even when a report was ignored, so a field type conflict does not
		// stop generation.
		return CEClient.Status.STATUS_OK;
	}


	/**
	 * Returns the same settings instance that this extension edits and reads, not a copy.
	 */
	public GeneralSettings getSettings() {
		return generalSettings;
	}

	@Override
	public boolean usesGeneralCGAReporting() {
		return false;
	}
	
	private FileGDBLayerContextFactory.FeatureClassOptions getFeatureClassOptionsFromDerivable(final Map<String, FileGDBLayerContextFactory.FeatureClassOptions> featureClassOptionsList, final IDerivable d) {

		// The UUID comes from the derivable's container layer or, for a transient layer source
		// without one, from its layer object. When neither applies, the map is queried with a null
		// key.
		final CELayer layerObject = (CELayer) d.getContainer();

		String layerUUID = null;
		if (layerObject != null) {

			layerUUID = layerObject.getUUIDString();
		} else if (d instanceof CETransientLayerSource) {

			layerUUID = ((CETransientLayerSource) d).getLayerObject().getUUIDString();
		}

		return featureClassOptionsList.get(layerUUID);
	}

	private static String tryGetFeatureClassPath(final CEModel model, final IDerivable derivable, final String name) {
		
		String path = null;
		
		// If the derivable was imported from a dataset, that dataset's path is the starting point.
		// If the stored name differs from name, even ignoring case, the parent is kept and the
		// name replaced, so "\Old" with the name "New" becomes the parent path plus "New". Without
		// an import, the path is a top-level path built from name alone.
		final String datasetID = FileGDBImportSession.getDatasetID(model.getAttributeMap(), derivable);
		if(datasetID != null) {
			path = FileGDBImportSession.getDatasetPath(datasetID);
		}
		if(path == null) {
			path = DatasetReader.createPath(new String[] { name });
		} else if(!name.equalsIgnoreCase(DatasetReader.getName(path))) {
			path = DatasetReader.createPath(new String[] { DatasetReader.getParentPath(path), name });
		}
		return path;
	}
}
