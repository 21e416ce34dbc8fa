/*
 * Exports the selected shapes as KML. A generate job writes Collada model files into a folder next
 * to the KML file, and a KML file is then written that places those models. Each successfully
 * generated shape gets a placemark, or one shared placemark is written when file granularity is
 * MEMORY_BUDGET. The KML file and model folder can then be zipped into a KMZ. The nested
 * PRTDelegate receives the encoder's output streams and records which geometry file names belong
 * to which shape index, and doExport reads these to link each placemark to its model.
 * PlacemarkFactory turns world positions into placemarks and applies the GIS settings group. The
 * context also hides all but a fixed set of options, adds GIS and advanced settings groups, and
 * registers itself as a script type.
 */
package com.esri.prt.export.kml;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.BufferedFileSeekableOutputStream;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.EncoderInfo;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IErrorDelegate;
import com.esri.prt.clients.ce.IExportUIContributor;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.NullSeekableOutputStream;
import com.esri.prt.export.AbstractEncoderExtension;
import com.esri.prt.export.AbstractExportSettingsGroup;
import com.esri.prt.export.EncodeDetailProvider;
import com.esri.prt.export.ExportUtilities;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.GeometryGeneralSettings;
import com.esri.prt.export.I18N;
import com.esri.prt.export.PRTModelExportContext;
import com.esri.prt.export.ScriptModelExportContext;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportResult;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CGAUtilities;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;
import com.procedural.formats.kmz.KML;
import com.procedural.formats.kmz.ToFromWorldPlacemark;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IEditorPart;

public class KMLModelExportContext extends PRTModelExportContext implements IKMLExportKeys, IExportUIContributor {

	/**
	 * The encoder ID that every instance ends up using, whatever ID is passed to patchExportID.
	 */
	private static final String PRT_ID_COLLADA = "com.esri.prt.codecs.ColladaEncoder";

	/**
	 * Both groups are attached to clones in createGroups and read during doExport and by
	 * PlacemarkFactory.
	 */
	private final GISSettings gisSettings = new GISSettings();
	private final AdvancedSettings advSettings = new AdvancedSettings();

	public KMLModelExportContext() {
		patchExportID(PRT_ID_COLLADA);
	}

	/**
	 * The argument only decides whether anything happens: if it has no encoder info the context is
	 * left as it is, otherwise the Collada ID is applied. The base name then comes from the active
	 * editor's resource with its extension stripped, so "city.cej" gives "city". File granularity
	 * is reset to START_SHAPE on every call.
	 */
	@Override
	public void patchExportID(String pExportID) {
			// select Collada encoder
		if (CEClient.getEncoderInfo(pExportID) == null)
			return;
		super.patchExportID(PRT_ID_COLLADA);
		
			// copy file base name from model
		IEditorPart ed = CGAUtilities.getActiveCEEditor(false);
		// With no active editor, baseName keeps whatever value it already had.
		if (ed != null) {
			IResource res = EditorUtilities.getResource(ed);
			String baseName = TextUtilities.stripFileExtension(res.getName());
			putOption("baseName", baseName);
		}
			// set fileGranularity
		putOption("fileGranularity", "START_SHAPE");
	}
	
	@Override
	protected void createGroups(AbstractExportContext pClone) {
		// The KML-specific groups are added to the clone before the superclass adds its own.
		gisSettings.addOptions(pClone);
		advSettings.addOptions(pClone);
		super.createGroups(pClone);
	}
	
	public void addOptions(AbstractExportContext pClone) {
	}
	
	@Override
	public void applyOptionStates() {
		super.applyOptionStates();
		setOptionVisibility();
	}

	@Override
	public boolean validate(IWizardPage p) throws ExecutionException {
		boolean res = super.validate(p);

		setExportNoTerrains();
		
		return res;
	}

	private void setExportNoTerrains() {
		FileBasedEncoderExtension e = getFileBasedEncoderExtension();		 
		// Looks up the general settings field by its display name and asks it to take
		// TERRAIN_NONE, so this export never includes terrain layers.
		FieldInfo fi = (FieldInfo) e.getGeneralSettings().getFieldInfo("Terrain Layers");
		fi.trySet(ITerrainExportSupport.ETerrainMode.TERRAIN_NONE);
	}
	
	@Override
	protected void postValidate(EncoderOptions pOptions) {
		super.postValidate(pOptions);
		// Visibility is reapplied here because validation can change which options are shown.
		setOptionVisibility();
	}

	/**
	 * The order matters: everything is hidden first and then the chosen options are revealed, so
	 * only the script, output path, export geometry, both KML groups and the listed Collada keys
	 * stay visible.
	 */
	private void setOptionVisibility() {

			// hide all
		setVisibleAll(false);
		
			// show script
		setVisible("Script", true);
		
			// show export path and geometry
		getFileBasedEncoderExtension().getGeneralSettings().setVisible("Output Path", true);
		getFileBasedEncoderExtension().getGeneralSettings().setVisible("Export Geometry", true);

			// show gis settings
		gisSettings.setVisibleAll(true);
		
			// show advanced settings
		advSettings.setVisibleAll(true);

			// show collada settings
		for(String key: VISIBLE_COLLADA_KEYS) {
			setVisible(key, true);
		}
	}

	/**
	 * Names of Collada encoder options that stay visible. All other encoder options are hidden by
	 * setOptionVisibility.
	 */
	private static final String[] VISIBLE_COLLADA_KEYS = new String[] {
		"baseName", "fileGranularity", "meshGranularity", "includeMaterials", "collectTextures", "createTextureAtlases", "maxAtlasDim", 
		"atlasAddWrapBorder", "vertexIndexing", "textureCoordinates", "existingFiles", "vertexPrecision",
		"normalPrecision", "texcoordPrecision", "mergeVertices", "mergeNormals", "mergeTexcoords", 
	};

	@Override
	public ExportResult doExport(IRunnableContext pRunnableCtx, ExportSelection pSelection) throws Throwable {
		
			// copy list of selected items
		ArrayList<IDerivable> items = new ArrayList<IDerivable>(pSelection.size());
		for(IExportable item: pSelection) {
			if (item instanceof IDerivable) {
				items.add((IDerivable)item);
			}
		}
		
			// fork ari file from scene to ensure consistent model state during encoding
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		IProgressMonitor monitor = new NullProgressMonitor();
		DerivationContext[] derivationContexts = 
				doCommonPreExport(monitor, model, pSelection, getTerrainMode(), doSimplifyTerrain(), items);
		
			// log info
		EncodeDetailProvider encodeDetail = encExt.getEncodeDetailProvider(); 
		
			// guards for cross thread communication...
		Throwable exportException[] = new Throwable[1];
		// Returned as constructed. Failures reach the caller only as the rethrown exception.
		ExportResult exportResult = new ExportResult();

			// create generate job
		final int itemCount = items.size();
		GenerateJob job = null;
		ArrayList<KML.Placemark> placemarks = new java.util.ArrayList<KML.Placemark>();
		// With baseName "city" the KML file is "city.kml", and the models go into a folder named
		// "city.kml-files" inside the encoder's file directory.
		String baseName= getStringOption("baseName");
		String baseNameKML = baseName + ".kml";
		String dirNameModels = baseNameKML + "-files";

			// get collada file dir
		File fileDir = getFileBasedEncoderExtension().getFileDir();
		String pathModels = new File( fileDir, dirNameModels ).toString();

			// list of .dae files
		List<String> referencedFiles = new ArrayList<String>();
		
			// create model dir
		File dirModels = new File(pathModels);
		// The result of mkdir is ignored, so a folder that already exists is simply reused.
		dirModels.mkdir();

			// generate COLLADAs
		model.preventRelocate();
		// preventRelocate above is paired with allowRelocate in the finally block, so the model is
		// released even when generation throws.
		try {
			C3DOrigin<?> modelOrigin = model.getOrigin();
			CoordSys coordSys = model.getSceneCS(null);

			// The encoder extension is passed in as the inner delegate that receives the job's
			// lifecycle calls.
			PRTDelegate delegate = new PRTDelegate(model, pathModels, encExt, encodeDetail);

				// determine common scene center, use it as the global offset in memory budget mode
			Vector3D centroid = null;
			
			GeometryGeneralSettings geometry = getFileBasedEncoderExtension().getGeneralSettings();
			GeometryGeneralSettings.ExportedGeometry eg = geometry.exportGeometry;
			boolean isModelGeometry = eg == GeometryGeneralSettings.ExportedGeometry.MODEL_GEOMETRY;
			// The option is compared case-insensitively. The same flag decides both the offset
			// mode and how placemarks are built below.
			boolean isMemoryBudget = "MEMORY_BUDGET".equalsIgnoreCase(getStringOption("fileGranularity"));

				// other default colada option settings for kmz
			putOption("errorFallback", isModelGeometry ? EncoderOptions.OptionState.DISABLED : EncoderOptions.OptionState.ENABLED);
			putOption("triangulateMeshes", true);
			// Each shape's geometry is normally shifted so that its bottom center is the origin,
			// which matches the per-item placemark position computed later. In memory budget mode
			// a single global offset is used instead.
			putOption("localOffset", isMemoryBudget ? "NONE" : "SHAPE_CENTROID_BOTTOM");
			putOption("vertexNormals", "SET_MISSING");
			putOption("memoryBudget", 0);
			putOption("writeLog", advSettings.writeLog);
			
			// The union bounding box of all items gives one bottom-center point in world
			// coordinates. Its negation becomes the global offset, so a centroid of (100, 5, -40)
			// gives an offset of (-100, -5, 40).
			if (isMemoryBudget) {
				C3DBoundingBox bbox = new C3DBoundingBox();
				for(IDerivable item: items) {
					bbox.add(item.getBoundingBox());
				}
				centroid = getCentroidLowestWC(modelOrigin, bbox);
				Vector3D negCentroid = centroid.negate(null);
				double[] globalOffset = negCentroid.c;
				putOption("globalOffset", globalOffset);
			}
			
				// compile geometry data using context and selection
			CEModelGenerateContext generateCtx = ExportUtilities.getGenerateContext(model, items, 
					eg.requiresIdentityRule());
			
				// build gen job
			job = new GenerateJob(delegate, generateCtx, optionsForExport(), null, new File(pathModels));
			
				// add options to log
			if (encodeDetail.isLogActive()) {
				EncoderOptions encOptions = (EncoderOptions)optionsForExport().getLast().copy();
				gisSettings.addSettingsToOptions(encOptions);
				advSettings.addSettingsToOptions(encOptions);
				encOptions.put("script", getScript());
				encodeDetail.addOptions(encOptions);
			}
			
				// execute gen job
			job.generate(pRunnableCtx);

				// only the global entry aborts the export, per-item failures are skipped
			Throwable[] genExceptions = job.getExceptions();			
			if (genExceptions[itemCount] != null)
				throw genExceptions[itemCount];

			PlacemarkFactory placemarkFactory = new PlacemarkFactory(dirNameModels);
			
				// build placemarks for each dae, based on model position
			if (!isMemoryBudget) {
				for (int i = 0; i < itemCount; i++) {
					if (genExceptions[i] == null) {
						IDerivable derivable = items.get(i);
						String name = derivable.getLabel(null);
						List<String> streamList = delegate.getStreamNames(i);
						if (streamList.isEmpty())
									continue;
						
						String streamName = streamList.get(0);
						
						// The bottom center of the item matches the SHAPE_CENTROID_BOTTOM local
						// offset, so the model's origin sits at the placemark.
						Vector3D pos = getCentroidLowestWC(modelOrigin, derivable.getBoundingBox());
						KML.Placemark placemark = placemarkFactory.produce(name, streamName, coordSys, gisSettings, pos);
						placemarks.add(placemark);
					}
				}
			} else {
				// In memory budget mode a single placemark named "models" sits at the shared
				// centroid and links the first stream recorded for shape index 0.
				List<String> streamNames = delegate.getStreamNames(0);
				if (!streamNames.isEmpty()) {
					KML.Placemark placemark = placemarkFactory.produce("models", streamNames.get(0), coordSys, gisSettings, centroid);
					placemarks.add(placemark);
				}
				
			}
		} catch(Throwable any) {			
			// The failure is stored rather than thrown, so the KML file, compression, post-export
			// step and log still run. It is rethrown at the end.
			exportException[0] = any;
		} finally {
			model.allowRelocate(false);
		}
		
		// valueOf throws IllegalArgumentException if the option text is not exactly OVERWRITE or
		// SKIP.
		ExistingFiles existingFiles = ExistingFiles.valueOf(getStringOption("existingFiles"));
		// The KML file is built even when there are no placemarks, for example after a failed
		// generation.
		KML kml = new KML(baseName, placemarks);
		File kmlFile = new File(fileDir, baseNameKML);
		// An existing KML file is kept when the option is SKIP. Otherwise it is written or
		// replaced.
		if (!kmlFile.exists() || existingFiles == ExistingFiles.OVERWRITE) {
			kml.fileOut(kmlFile);
		}
		
			// compress kml if requested
		if (advSettings.compression) {
			// The KMZ file holds the KML file and the model folder, with paths relative to the
			// file directory.
			File zipFile = new File(fileDir, baseName + ".kmz");
			try {
				if (!zipFile.exists() || existingFiles == ExistingFiles.OVERWRITE)
					IOUtilitiesWorkspace.saveZipFile(null, zipFile, kmlFile.getParentFile(), new File[] {kmlFile, dirModels});
				
				String filename = baseName + ".kmz";
				
			    if (advSettings.writeLog){
				
			    	// The model folder is listed before the deletion below, because afterwards the
			    	// .dae files would be gone.
			    	File[] childFiles = dirModels.listFiles();
			    	for (int i = 0; i < childFiles.length; i++) {
			    		if (childFiles[i].getName().endsWith(".dae")) {
			    			referencedFiles.add(childFiles[i].getName());
			    		}
			    	}
			    	
			    	Map<String, Object> assessmentResults = new HashMap<String, Object>();
			    	assessmentResults.put("Referenced Files", referencedFiles.toArray());
			    	encodeDetail.logStats(filename, null, AbstractCodecInfo.ContentType.CT_UNDEFINED, assessmentResults);
				}
			    
				    // remove files
				IOUtilities.delete(kmlFile);
				IOUtilities.delete(dirModels);
			}
			catch (IOException e) {
				// A compression failure is only logged. The workspace refresh and the rest of the
				// export still go ahead.
				LOG.severe("Error while compressing "+zipFile, e);
			}	
			// Synchronously refreshes each workspace container that maps to the output directory,
			// so the new KMZ appears in the workspace.
			for (IContainer container: WorkspaceResources.toIContainer(zipFile.getParentFile())) {
				WorkspaceResources.refresh(container, Exec.SYNC);
			}
		}

			// post processing
		doCommonPostExport(job, pRunnableCtx, monitor, items, derivationContexts, pSelection, exportException);
		
			// write log to file
		if (advSettings.writeLog) {
			String logFileString = encodeDetail.getStringLog();
			// An empty log produces no .log file.
			if (!logFileString.equals("")) {
				File logFile = new File(fileDir, baseName + ".log");
				try (FileWriter fw = new FileWriter(logFile)) {
					fw.write(logFileString);
				} catch (IOException e) { LOG.severe("Error while writing " + logFile, e); }
			}
		}
		
			// report encoding error
		if (exportException[0] != null)
			throw exportException[0];

		return exportResult;
	}

	/**
	 * Uses center X, minimum Y and center Z of the box, that is, its bottom center, before
	 * converting to world coordinates. For example, x 0..10, y 2..8 and z -4..4 give (5, 2, 0).
	 */
	private static Vector3D getCentroidLowestWC(C3DOrigin<?> modelOrigin, C3DBoundingBox bbox) {
		Vector3Df centroid = new Vector3Df(bbox.getCenterX(), bbox.getMinY(), bbox.getCenterZ());
		return modelOrigin.render2wc(centroid);
	}

	@Override
	public AbstractExportContext[] getDefaultPresets() {

		KMLModelExportContext def = new KMLModelExportContext();
		List<AbstractExportContext> presets = new ArrayList<AbstractExportContext>();
		presets.add(AbstractEncoderExtension.createPreset(def, I18N.CITYENGINE_DEFAULTS.value()));

		KMLModelExportContext earth = AbstractEncoderExtension.createPreset(def, I18N.ARCGIS_EARTH_COMPATIBILITY.value());
		earth.gisSettings.headingCorrection = EHeadingCorrection.NONE;
		earth.advSettings.compression = true;
		presets.add(earth);

		KMLModelExportContext google = AbstractEncoderExtension.createPreset(def, I18N.GOOGLE_EARTH_COMPATIBILITY.value());
		google.gisSettings.headingCorrection = EHeadingCorrection.HEADING180;
		google.advSettings.compression = true;
		// Options are created from the encoder's info, only the keys that differ are put, and the
		// result is applied to the preset through updateForValidate.
		EncoderOptions googleOptions = new EncoderOptions(CEClient.getEncoderInfo(def.getExportID()));
			// merge meshes using one material each
		googleOptions.put("meshGranularity", "PER_MATERIAL");
		google.updateForValidate(googleOptions);
		presets.add(google);

		KMLModelExportContext sketchUp = AbstractEncoderExtension.createPreset(def, I18N.SKETCHUP_COMPATIBILITY.value());
		sketchUp.advSettings.compression = true;
		EncoderOptions sketchUpOptions = new EncoderOptions(CEClient.getEncoderInfo(def.getExportID()));
		sketchUpOptions.put("fileGranularity", "MEMORY_BUDGET");
		sketchUpOptions.put("meshGranularity", "PER_MATERIAL");
		sketchUp.updateForValidate(sketchUpOptions);
		presets.add(sketchUp);
		
		return presets.toArray(new AbstractExportContext[presets.size()]);
	}
	
	@Override
	protected AdaptableHelper createForClone(AdaptableHelper pTarget) 
			throws InstantiationException, IllegalAccessException {
		KMLModelExportContext expCtx = new KMLModelExportContext();
		expCtx.patchExportID(getExportID());
		return expCtx;
	}

	@Override
	public IStorableAdaptableObject copy() {
		return clone();
	}

	@Override
	public void updateFlags(String pName, ISimpleAnnotated pTarget, Flags pFlags) {
	}
	
	/**
	 * Registers the script type "KMLExportModelSettings" under the Collada encoder ID followed by
	 * "KML". Its hooks translate option and enum names through the encoder's name and enum maps.
	 */
	public static void addTypeInfo(Map<String,ScriptTypesRegistry.TypeInfo> pTypeInfoMap) {
		
		final String SCRIPT_SUFFIX_COLLADA = "KML";
		final EncoderInfo enc_collada = CEClient.getEncoderInfo(PRT_ID_COLLADA);
		final Map<String, String> nameMap = ScriptModelExportContext.getNameMap(enc_collada);
		final Map<String, String> enumMap = ScriptModelExportContext.getEnumMap(enc_collada);
		ScriptTypesRegistry.TypeInfo type_collada = new ScriptTypesRegistry.TypeInfo(
				SCRIPT_SUFFIX_COLLADA + "ExportModelSettings", 
				KMLModelExportContext.class, 
				enc_collada.getDescription(), 
				new KMLModelExportContext(),
				true,
				false) {
					@Override
					public String patchScriptGetSetName(String pGetSetName) {
						int idx = 0;
						for(char ch=pGetSetName.charAt(idx); Character.isDigit(ch); ch=pGetSetName.charAt(++idx));
						String nameNoDigits = pGetSetName.substring(idx);
						String name = nameMap.get(nameNoDigits);
						if (name == null)
							name = nameNoDigits;
						return TextUtilities.cleanForIdNoDots(name);
					}

					@Override
					public String patchScriptEnumItem(String pEnumItem) {
						// Enum items not present in the map pass through unchanged.
						String value = enumMap.get(pEnumItem);
						if (value == null)
							value = pEnumItem;
						return value;
					}
					
					public Object newInstance() throws InstantiationException, IllegalAccessException {
						KMLModelExportContext expCtx = new KMLModelExportContext();
						expCtx.patchExportID(enc_collada.getID());
						return expCtx;
					}
		};
		
			// add to map
		pTypeInfoMap.put(enc_collada.getID() + SCRIPT_SUFFIX_COLLADA, type_collada);
	}

	/**
	 * Constant names must match the text of the "existingFiles" option exactly, because it is
	 * parsed with valueOf.
	 */
	private enum ExistingFiles {
		OVERWRITE,
		SKIP;
	}
	
	public boolean matchesScript(String scriptName, String moduleName){
		// scriptName is ignored. The match depends only on moduleName equalling this class's ID.
		return IDUtilities.id(this.getClass()).equals(moduleName);
	}
	
	/**
	 * Receives the generate job's callbacks. It writes streams into the model folder, forwards
	 * lifecycle and logging calls, records errors in the encode detail, and answers the other CGA
	 * callbacks with fixed values.
	 */
	static final class PRTDelegate implements IPRTDelegate, IErrorDelegate {
		
        private final CEModel model;
        private final String outputPath;
        private final IFile sceneFile;
        /**
         * Holds lower-cased geometry names already handed out, used to make new names unique
         * regardless of case.
         */
        private final Set<String> usedStreamNames = new HashSet<String>();
        /**
         * Holds geometry names created since the last close that carried shape indices.
         */
        private final List<String> lastStreamNames = new ArrayList<String>();
        /**
         * Maps each shape index to the geometry names attached to it when streams were closed.
         */
        private final SortedIntMap<List<String>> streamNames = new SortedIntMap<List<String>>();
        private final EncodeDetailProvider encodeDetail;
        private final IPRTDelegate delegate;
        
        public PRTDelegate(CEModel model, String outputPath, IPRTDelegate pDelegate, EncodeDetailProvider encodeDetail) {
            this.model = model;
            this.outputPath = outputPath;
            sceneFile = CEModelProvider.getDefault().getFile(model);
            this.encodeDetail = encodeDetail;
            this.delegate = pDelegate;
        }
        
        public List<String> getStreamNames(int shapeIndex) {
        	// Returns the stored list itself when one exists, and an empty list for shapes with no
        	// recorded geometry.
        	List<String> res = streamNames.get(shapeIndex);
        	return res == null ? Collections.<String>emptyList() : res;
        }
        
        @Override
        public OutputStream createStream(String key, AbstractCodecInfo.ContentType contentType, String streamName, OpenMode mode) throws IOException {
        	
        	boolean isGeometry = contentType == AbstractCodecInfo.ContentType.CT_GEOMETRY;
        	
        	// A clash gets a counter added before the extension. If "house.dae" is taken,
        	// "House.dae" becomes "House_1.dae", and the counter rises until the lower-cased name
        	// is free. Streams of other content types are neither renamed nor recorded.
        	if (isGeometry) {
        			// make geometry stream names unique (case-insensitive) by appending a counter
        		if (!usedStreamNames.add(streamName.toLowerCase())) {

        			String ext = TextUtilities.getFileExtensionWithoutDot(streamName);
        			String baseName = TextUtilities.getFileNameWithoutExtension(streamName);
	        		
	        		StringBuilder path = new StringBuilder(baseName);
	        		path.append('_');
	        		int pathLen = path.length();
	        		int index = 1;
	        		do {
		        		path.setLength(pathLen);
		        		path.append(index++);
		        		// When there is no extension, only the counter is added.
		        		if (ext != null) {
		        			path.append('.').append(ext);
		        		}
		        		streamName = path.toString();
	        			
	        		} while (!usedStreamNames.add(streamName.toLowerCase()));	                	        			
        		}
        		
        		lastStreamNames.add(streamName);
        	}

            File file = new File(outputPath, streamName);
            
            // An existing file is kept by returning a NullSeekableOutputStream in place of opening
            // the file. Its geometry name has still been recorded above.
            if (mode == OpenMode.IF_NOT_EXISTING && file.exists()) {
                return new NullSeekableOutputStream();
            }
            
            return new BufferedFileSeekableOutputStream(file);
        }

        @Override
        public void closeStream(OutputStream stream, int[] shapeIndices) throws IOException {
            // Every pending geometry name is attached to each given shape index, so one stream
            // shared by several shapes is listed under all of them.
            for (int index : shapeIndices) {
        		List<String> names = streamNames.get(index);
        		if (names == null) {
        			names = new ArrayList<String>();
        			streamNames.put(index, names);
        		}
        		CollectionUtilities.addAll(names, lastStreamNames);
            }
            
            // Pending names are cleared only when indices were given. Names from a stream closed
            // with no indices carry over to the next close that has indices.
            if (shapeIndices.length != 0) {
            	lastStreamNames.clear();
            }
            
            stream.close();
        }

        @Override
        public boolean streamsAlwaysSeekable() {
            return true;
        }

        @Override
		public void generateInit(GenerateJob pJob, EncoderOptionsList pOptionsList) throws Exception {
			// Pairs with allowRelocate in generateExit for the span of the job, separately from
			// the pair in doExport.
			model.preventRelocate();
			delegate.generateInit(pJob, pOptionsList);
		}

		@Override
		public void generateBegin(GenerateJob pJob) {
        	delegate.generateBegin(pJob);
		}

		@Override
		public void generateEnd(GenerateJob pJob) {
        	delegate.generateEnd(pJob);
		}

		@Override
		public void generateExit(GenerateJob pJob) {
			model.allowRelocate(false);
        	delegate.generateExit(pJob);
		}

		@Override
		public void visitDerivable(GenerateJob pJob, MegaMap pModel, IDerivable pShape) {
			// intentionally empty
		}

		@Override
		public void addModel(GenerateJob pJob, int pShapeNumber, long pMinHandle, long pMaxHandle, C3DBoundingBox pBoundingBox) {
			// intentionally empty			
		}

		@Override
		public void addReadAttributes(GenerateJob pJob, int pShapeNumber, Set<String> pAttributeStrings) {
			// intentionally empty			
		}

		@Override
		public IFile getSceneOrRuleFile() {
			return sceneFile;
		}

		@Override
		public boolean useIntersector() {
			// intentionally false
			return false;
		}

		@Override
		public Map<String, Object> cgaErrorAttributes(int pShapeNumber, int pSource, int pLine, int pColumn, String pAttribute) {
			// intentionally null
			return null;
		}

		@Override
		public double getLayerCoord(int pLayerNumber, AbstractCallbacks.CoordSelector pCoordSel, double startX, double startY, double startZ) {
			// Returns the start coordinate for the selected axis unchanged, and 0 for any other
			// selector.
			switch (pCoordSel) {
			case LAYER_X: 	return startX;
			case LAYER_Y: 	return startY;
			case LAYER_Z: 	return startZ;
			default:
				return 0;
			}
		}

		@Override
		public CEClient.Status cgaReportBool(int pShapeNumber, int pSource, String pKey, boolean pBoolean) {
			// intentionally OK
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status cgaReportFloat(int pShapeNumber, int pSource, String pKey, double pFloat) {
			// intentionally OK
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status cgaReportString(int pShapeNumber, int pSource, String pKey, String pString) {
			// intentionally OK
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status logStats(String pName, int[] pShapeNumbers, AbstractCodecInfo.ContentType pContentType, Map<String, Object> pAttrMap) {
			return encodeDetail.logStats(pName, pShapeNumbers, pContentType, pAttrMap);
		}

		@Override
		public CEClient.Status assetError(int pShapeNumber, CEClient.CGAErrorLevel pLevel, String pKey, String pURI, String pMessage) {
			// Errors are recorded in the encode detail and STATUS_OK is returned so that
			// generation continues.
			encodeDetail.assetError(pShapeNumber, pLevel, pKey, pURI, pMessage);
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status generateError(int pShapeNumber, CEClient.Status pStatus, String pMessage) {
			encodeDetail.generateError(pShapeNumber, pStatus, pMessage);
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status cgaError(int pShapeNumber, int pSource, CEClient.CGAErrorLevel pLevel, int pLine, int pColumn, String pMessage) {
			// Only the shape, level and message are passed on. The source, line and column are
			// dropped.
			encodeDetail.cgaError(pShapeNumber, pLevel, pMessage);
			return CEClient.Status.STATUS_OK;
		}
    }	

	public static class AdvancedSettings extends AbstractExportSettingsGroup {
		/**
		 * Also controls whether referenced .dae files are logged and whether a .log file is
		 * written next to the KML file.
		 */
		@AdaptableField(name = "Write Log", prefix="-50.0", tooltip="Write a log with information about this export.")
		boolean writeLog = true;

		/**
		 * When true, doExport zips the KML file and model folder into a KMZ and deletes the
		 * originals.
		 */
		@AdaptableField(name = "Compression", prefix = "30.0", tooltip = "Compress exported files.")
		boolean compression = true;

		public AdvancedSettings() {
            super("Advanced Settings", "000050000");
		}
	}

	public static class GISSettings extends AbstractExportSettingsGroup {
		/**
		 * Read by PlacemarkFactory: NONE writes a heading of 0 and HEADING180 writes 180 degrees.
		 */
		@AdaptableField(name = "Heading Correction", prefix="20.0", tooltip="Correct heading, i.e. needed for Google Earth Compatibility.")
		EHeadingCorrection headingCorrection = EHeadingCorrection.NONE;

		@AdaptableField(name = "Altitude Mode", prefix="22.0", tooltip="Tells applications how to read the altitude values in the KML file.")
		EAltitudeMode altitudeMode = EAltitudeMode.CLAMP_TO_GROUND;

		/**
		 * SLOPPY switches PlacemarkFactory to the flat offset placement relative to the first
		 * placemark.
		 */
		@AdaptableField(name = "Placemark Locations", prefix="24.0", tooltip="Tells applications how to handle KML placemark locations.")
		ELocationMode locationMode = ELocationMode.UNPROJECT;

		public GISSettings() {
            super("GIS Settings", "000001000");
		}
	}
	
	final private FileBasedEncoderExtension getFileBasedEncoderExtension(){
	     // The assertion is checked only when assertions are enabled. Otherwise a wrong type fails
	     // with ClassCastException at the cast.
	     assert  encExt instanceof FileBasedEncoderExtension;
	     return (FileBasedEncoderExtension)encExt;
	}
	
	/**
	 * Keeps the first placemark it produces as the reference for SLOPPY mode, so one factory must
	 * serve a single export.
	 */
	private static class PlacemarkFactory  {
		
        private static final double EARTH_RADIUS = 6378137.0;
        private static final double EARTH_CIRCUMFERENCE = EARTH_RADIUS * 2.0 * Math.PI;
        /**
         * Degrees of latitude per meter: the circumference is about 40,075,017 m, so one degree is
         * about 111,319.5 m.
         */
        private static final double EARTH_CIRCUMFERENCE_METER2LATDEG = 1.0 / (EARTH_CIRCUMFERENCE/360.0);
		
        
		private final String kmlModelsPath;
		/**
		 * Set once from the reference latitude. At 60 degrees cos is 0.5, so one degree of
		 * longitude covers about 55,660 m.
		 */
		private double METER2LONDEG = 0.0;
		private KML.Placemark referencePlacemark;
		private Vector3D referencePlacemarkLocation;

		public PlacemarkFactory(String kmlModelsPath) {
			this.kmlModelsPath = kmlModelsPath;
		}
		
		public KML.Placemark produce(String name, String streamName, CoordSys coordSys, GISSettings gis, Vector3D wcPosition) 
			throws ProjectionException {
			
			ToFromWorldPlacemark tfwp = new ToFromWorldPlacemark(coordSys);
			KML.Placemark placemark = tfwp.fromWC(wcPosition.c);
			placemark.name = name;
			// The link is relative to the KML file, for example "city.kml-files/House_1.dae".
			placemark.model.link.href = kmlModelsPath + "/" + streamName;
			
				// place relative to the first placemark using a flat meter-to-degree approximation
			if (gis.locationMode == ELocationMode.SLOPPY) {
				if (referencePlacemark == null) {
					referencePlacemark = placemark;
					referencePlacemarkLocation = wcPosition;
					METER2LONDEG = 360.0 / (EARTH_CIRCUMFERENCE * Math.cos(MathUtilities.deg2rad(referencePlacemark.model.location.lat))); 
				}				
				assert referencePlacemarkLocation != null;
				placemark.model.location.lon = referencePlacemark.model.location.lon - 
						(referencePlacemarkLocation.c[0] - wcPosition.c[0]) * METER2LONDEG;
				placemark.model.location.lat = referencePlacemark.model.location.lat + 
						(referencePlacemarkLocation.c[2] - wcPosition.c[2]) * EARTH_CIRCUMFERENCE_METER2LATDEG;
			}
			
			// Replaces whatever heading the projection produced.
			switch (gis.headingCorrection) {
			case NONE:
				placemark.model.orientation.heading = 0;
				break;
			case HEADING180:
				placemark.model.orientation.heading = 180.0;
				break;
			}
			
			// Writes the KML altitudeMode string that matches the setting.
			switch (gis.altitudeMode) {
			case CLAMP_TO_GROUND:
				placemark.model.altitudeMode = "clampToGround";
				break;
			case ABSOLUTE:
				placemark.model.altitudeMode = "absolute";
				break;
			}
			
			return placemark;
		}
	}
}
