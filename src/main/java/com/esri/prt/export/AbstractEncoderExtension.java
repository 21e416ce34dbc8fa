package com.esri.prt.export;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IErrorDelegate;
import com.esri.prt.clients.ce.IExportUIContributor;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.environment.CEDebugLayer;
import com.procedural.cemodel.environment.CELightLayer;
import com.procedural.cemodel.guides.CEGuideLayer;
import com.procedural.ceui.views.CE3DView;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CGAUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.cityengine.version.Version;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.IOUtilities;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.SystemInfo;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewReference;

/**
 * Base class for one export format. It records the model and scene file in initialize, pins the
 * model during generation and writes the collected errors and stats to a log file once the run is
 * done. Subclasses must supply the output directory and the layer context factory.
 */
public abstract class AbstractEncoderExtension extends AdaptableHelper
		implements IPRTDelegate, IErrorDelegate, IExportUIContributor {

	/**
	 * Taken from the plugin activator when the class loads. getDefault creates an Activator if
	 * none exists yet, so this is never left without a log.
	 */
	private static final Log LOG = Activator.getDefault().log;
	private static final String EXPORT_LOG_EXT = ".log";
	private CEModel model;
	protected IFile sceneFile;
	protected EncodeDetailProvider edProvider = new EncodeDetailProvider();
	protected String baseName;
	
	/**
	 * Returned by getLayerIndex when no context in the list holds the layer.
	 */
	protected static final int SENTINEL_NO_LAYER_FOUND = -1;

	/**
	 * This is called on the export wizard validate so is meant for
	 * those checks that can occur when the options page changes but require
	 * the client run check_options in the wizard context.
	 * 
	 * @param page for use with page.setErrorMessage("error message value")
	 * @param options available from page
	 */
	public void validateExtensionOptions(IWizardPage page, EncoderOptions options) {
		// nothing required as the default does not have any validation code requiring this call
	}
	
	/**
	 * This is called from the options dialog so that the "Next" buttons can be shut off
	 * on the options/layer page.
	 * 
	 * @param options available from the page
	 * @return boolean to indicate if the options are valid or not
	 */
	public boolean checkOptions(IWizardPage page, EncoderOptions options) {
		return true;
	}

	/**
	 * Update the option states.
	 * 
	 * @param options which are the model options
	 */
	public void updateOptionStates(EncoderOptions options) {
	}

	/**
	 * Must run before generateInit, getModel or getGenerateContext, since they all read the model
	 * stored here. The options are handed back unchanged.
	 */
	public EncoderOptions initialize(CEModel model, EncoderOptions options) {
		this.model = model;
		sceneFile = CEModelProvider.getDefault().getFile(model);
		return options;
	}

	protected CEModel getModel() {
		return model;
	}

	// >>> IPRTDelegate
	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList options) throws Exception {
		// Blocks relocation for the whole run. generateExit allows it again, so every run that
		// reaches this point must also reach generateExit or the model stays pinned.
		model.preventRelocate();
		// Reads only the last option set in the list. The same name is used later for the log
		// file, so a missing "baseName" gives a log file named "null.log".
		baseName = (String) options.getLast().get("baseName");
		edProvider.putJobDetails(job, options);
		// The extra "sceneFile" option is added only when a CE editor is active. Without one, the
		// detail provider gets just the job options.
		IEditorPart editor = CGAUtilities.getActiveCEEditor(true);
		if(editor != null) {
			EncoderOptions eopt = new EncoderOptions(options.getLast().getEncoderInfo());
			eopt.put("sceneFile", EditorUtilities.getResource(editor).getFullPath().toString());
			edProvider.addOptions(eopt);
		}
	}

	@Override
	public void generateBegin(GenerateJob job) {
		// NOP
	}

	@Override
	public void generateEnd(GenerateJob job) {
		// NOP
	}

	/**
	 * Final so that a subclass cannot skip releasing the relocation lock set in generateInit.
	 */
	@Override
	public final void generateExit(GenerateJob job) {
		model.allowRelocate(false);
	}
	/**
	 * Writes the export log on the calling thread with a monitor that cannot be cancelled. Any
	 * failure is logged without a dialog and the export still counts as finished.
	 */
	public void done(final IRunnableContext context) {
		
		try {
			context.run(false, false, new IRunnableWithProgress() {
									
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.subTask(I18N.WRITING_EXPORT_LOG.value());
					writeExportLog(baseName);
				}});
		} catch (Exception e) {
			LOG.severeNoDialog(e);
		}
	}
	// <<< IPRTDelegate
	
	// >>>IErrorDelegate
	public com.esri.prt.clients.ce.CEClient.Status cgaReportBool(int job_id, int event_id, String key, boolean value) {
		return CEClient.Status.STATUS_OK;
	}

	public com.esri.prt.clients.ce.CEClient.Status cgaReportFloat(int job_id, int event_id, String key, double value) {
		return CEClient.Status.STATUS_OK;
	}

	public com.esri.prt.clients.ce.CEClient.Status cgaReportString(int job_id, int event_id, String key, String value){
		return CEClient.Status.STATUS_OK;
	}	
	
	/**
	 * Stats are passed on to the detail provider, which builds the text that writeExportLog saves.
	 */
	public CEClient.Status logStats(String type, int[] stats, AbstractCodecInfo.ContentType contentType, Map<String, Object> properties) {
		return edProvider.logStats(type, stats, contentType, properties);
	}
	
	public void addModel(GenerateJob job, int job_id, long min_handle, long max_handle, C3DBoundingBox bbox) {
	}

	public void addReadAttributes(GenerateJob job, int job_id, Set<String> names) {
	}
	
	public abstract File getFileDir();
	
	/**
	 * Falls back to the system temp directory when no CE editor is active, so the result is never
	 * tied to a scene.
	 */
	public File getBaseDir() {
		IEditorPart editor = CGAUtilities.getActiveCEEditor(true);
		if(editor != null) {
			return CEProjectFolders.getFSFolder(CEFolder.MODELS, editor, false);
		} else {
			return IOUtilities.getTempDir();
		}
	}
	
	public IFile getSceneOrRuleFile() {
		return sceneFile;
	}
	
	public boolean useIntersector() {
		return false;
	}
	
	/**
	 * Errors are recorded for the log and STATUS_OK is returned, so asset problems never stop
	 * generation.
	 */
	public com.esri.prt.clients.ce.CEClient.Status assetError(int job_id, CEClient.CGAErrorLevel error_level, String type, String keys, String message) {
		edProvider.assetError(job_id, error_level, type, keys, message);
		return CEClient.Status.STATUS_OK;
	}

	public com.esri.prt.clients.ce.CEClient.Status generateError(int job_id, CEClient.Status status, String message) {
		edProvider.generateError(job_id, status, message);
		return CEClient.Status.STATUS_OK;
	}

	/**
	 * Only the level and message reach the log. Module, line and column are dropped.
	 */
	public com.esri.prt.clients.ce.CEClient.Status cgaError(int job_id, int module_id, CEClient.CGAErrorLevel err_level, int line, int line_col, String message) { 
		edProvider.cgaError(job_id, err_level, message);
		return CEClient.Status.STATUS_OK;
	}

	public Map<String, Object> cgaErrorAttributes(int job_id, int module_id, int line, int line_col, String attribute) {
		return null;
	}

	// <<< IErrorDelegate

	// >>> IExporterUIContributor

	// layer options support for those exporting with a single common layer

	/**
	 * Get the derived ILayerContextFactory, or null for none
	 * 
	 * @param options which are a map of LayerEncoderOption keyed on their key field
	 * @param layers which is the cell [ ILayerContexts ]
	 * @return ILayerContextFactory derived factory
	 */
	public abstract ILayerContextFactory getLayerContextFactory(LinkedHashMap<String, LayerEncoderOption> options, List<ILayerContext> layers, List<PRTModelExportContext.ExportLayer> exportLayers);

	/* Report if the exporter has per layer options
	 * 
	 * @return boolean if per layer options are used
	 */
	public boolean hasPerLayerOptions() {
		return false;
	}
	
	/**
	 * To filter out certain layer types within the export UIs. Exporters
	 * can override as desired
	 * @param layer
	 * @return
	 */
	public boolean isSupportedLayer(CELayer layer) {
		// Debug, light and guide layers never appear in the export layer lists unless a subclass
		// overrides this.
		if(layer instanceof CEDebugLayer || layer instanceof CELightLayer || layer instanceof CEGuideLayer)
			return false;
		return true;
	}

	/**
	 * Allow a derived class to set default values into each column. This
	 * enables the per layer contexts to retrieve values from options and set
	 * them into the context item's internal array. The default behavior is that
	 * the layer option holds "Scene Setting" as its override value. The derived
	 * column will fill in the correct default value.
	 * 
	 * @param options
	 *            which are a map of LayerEncoderOption keyed on their key field
	 * @param exportLayers
	 *            which are the layers to export
	 * @return void
	 */
	public void setDefaultLayerOptionValues(LinkedHashMap<String, LayerEncoderOption> options, List<PRTModelExportContext.ExportLayer> exportLayers) {}

	/**
	 * Get the option filter to use within the export option page
	 * 
	 * @return a list of options to filter. A null list will not filter options
	 */
	public String[] getOptionFilter() {
		return null;
	}

	/**
	 * Add in derived options for this format into the context
	 * 
	 * @param context which is the PRTExportContext
	 * @return void
	 */
	public void addOptions(AbstractExportContext context) {}

	/**
	 * Leaves coordinates unchanged by default. Any other selector value yields 0.0.
	 */
	public double getLayerCoord(int layer_index, AbstractCallbacks.CoordSelector selector,
			double x, double y, double z) {
		switch(selector)
		{
		case LAYER_X:
			return x;
		case LAYER_Y:
			return y;
		case LAYER_Z:
			return z;
		default:
			return 0.0;
		}
	}

	/**
	 * Do any checks before the settings step in the wizard
	 * @param selection
	 * @throws Exception
	 */
	public void preSettingsCheck(ExportSelection selection) throws Exception {}
	
	/**
	 * Process a callback from the UI.  Not all callbacks will call this and should call the base class!
	 * 
	 * @param context
	 * @param options (may be null)
	 * @param adapter
	 * @param oldValue
	 * @param newValue
	 */
	public void processSetCallback(AbstractExportContext context, EncoderOptions options, AbstractAdapter<?> adapter, Object oldValue, Object newValue) {}

	/**
	 * Never returns null. A missing model or scene coordinate system falls back to the null
	 * projection.
	 */
	public static CoordSys getCoordSys(CEModel model) {
		CoordSys sys = null;
		if(model != null)
			sys = model.getSceneCS();
		if(sys == null)
			sys = CoordSysFactory.getNullProjection();
		return sys;
	}
	
	/**
	 * Get the viewport's C3DContext to use for display list creation.
	 * Do not cache the result of this function as each call may be different.
	 * 
	 * @return C3DContext which can be null
	 */
    protected static C3DContext getC3DContext() {

		// Uses the first open 3D view whose part is already created; ref.getPart(false) does not
		// create a view that is not open yet. Any failure, including a bad cast, gives a warning
		// and null.
		try {
			IViewReference[] refs = WorkbenchUtilities
					.getViews("com.procedural.cityengine.views.view.cE3D");
			for (IViewReference ref : refs) {
				CE3DView view = (CE3DView) ref.getPart(false);
				if (view != null) {
					return view.getOnscreen().getC3DContext();
				}
			}
			return null;
		} catch (Throwable t) {
			LOG.warning("Could not get viewport information.", t);
		}
		return null;
    }

	public AbstractExportContext[] getPresets(AbstractExportContext template) {
		return null;
	}

	@Override
	public void updateFlags(String key, ISimpleAnnotated annotated,	Flags flags) {}

	public void updateLayerOptions(LinkedHashMap<String, LayerEncoderOption> options, ILayerContextFactory factory) {
		// DEFAULT NOP
	}

	/**
	 * Allows the client to turn off the CGA reporting.  Certain exporters have thier own reporting so the general
	 * CGA reporting is not needed.
	 * 
	 * @return boolean false to turn off reporting, true by default.
	 */
	public boolean usesGeneralCGAReporting() {
		return true;
	}
	
	/**
	 * Create a preset for the model exporter.  Presets can be setup with
	 * options that work well with the exporter.
	 * 
	 * @param referenceContext reference context
	 * @param key which is the key that describes the exported name
	 * @return reference context of the same type as the returning object to describe the preset's options
	 */
	public static <T extends AbstractExportContext> T createPreset(T referenceContext, String key) {
		// Needs a public no-argument constructor on the context class. Without one, the error is
		// logged and null is returned. The new instance keeps the template's export ID but gets a
		// new key.
		try {
			AbstractExportContext instance = referenceContext.getClass().newInstance();
			instance.patchExportID(referenceContext.getExportID());
			instance.setKey(key);
			return (T) instance;
		} catch (Throwable t) {
			LOG.warning(t);
		}
		return null;
	}
	// <<< IExporterUIContributor
	
	/**
	 * Create the derivable to compute the smoothed terrain.
	 * 
	 * @param layer which is often the first TERRAIN layer
	 * @param simplify if true simplify the mesh
	 * @return IDerivable of the terrain
	 */
	protected IDerivable createTerrainDerivable(CEAttributeLayer<?> layer, boolean simplify) throws Throwable {
		// The derivable name depends only on the flag, e.g. simplify=true gives
		// "TERRAIN_SMOOTH_SIMPLIFY".
		String tname = simplify ? "TERRAIN_SMOOTH_SIMPLIFY" : "TERRAIN_SMOOTH";
		return layer.createDerivable(tname);
	}

	/**
	 * Create the derivables for terrain exports
	 * 
	 * @param model which is the context from which the terrain layers are to be exported
	 * @param selection which is the current export selection
	 * @param mode which is the ETerrainMode mode
	 * @param simplify if true is a hint to simplify the terrain using
	 *            createTerrainDerivable
	 * @param layerContexts which is the cell [ ILayerContexts ]
	 * @param layerOptions which is a map of LayerEncoderOption keyed on their
	 *            key field
	 * @param derivables which is the output array [ IDerivable ]
	 * @return void
	 */
	protected void createTerrainDerivables(CEModel model, ExportSelection selection, ITerrainExportSupport.ETerrainMode mode, boolean simplify, List<ILayerContext> layerContexts, Map<String, LayerEncoderOption> layerOptions, List<IDerivable> derivables) throws Throwable {
		// For TERRAIN_NONE, nothing is added to derivables.
		if(mode == ITerrainExportSupport.ETerrainMode.TERRAIN_NONE)
			return;
		List<CEAttributeLayer> attributeLayers = model.findLayers(CEAttributeLayer.class);
		// In TERRAIN_ALL_SELECTED mode, only the current selection is searched for terrain layers.
		// All other modes search every attribute layer in the model.
		CEAttributeLayer[] tlayers = CGAUtilities.findTerrainLayers(mode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_SELECTED ? selection.toArray() : attributeLayers.toArray());
		int tlength = tlayers.length;
		for(int ti = 0; ti < tlength; ++ti) {
			CEAttributeLayer layer = tlayers[ti];
			boolean allowed = allowLayerExport(layer, layerContexts, layerOptions);
			if(allowed) {
				IDerivable deriv = null;
				// In TERRAIN_ALL_VISIBLE mode, hidden terrain layers are skipped. Any mode not
				// named here adds nothing, even for layers that allowLayerExport accepts.
				if(mode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_VISIBLE && layer.isVisible()) {
					deriv = createTerrainDerivable(layer, simplify);
				} else if(mode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_SELECTED || mode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL) {
					deriv = createTerrainDerivable(layer, simplify);
				}
				if(deriv != null) {
					derivables.add(deriv);
				}
			}
		}
	}
	
	/**
	 * To be implemented by derived classes if they use the layer options. Layers
	 * of certain layer options would scan through the layer_options map to see
	 * if the layer is malformed related to those layer options and then return
	 * false, which would prevent this layer as a derivable to be added into the
	 * exporting derivables.
	 * 
	 * @param layer which is CELayer of the encoding layer
	 * @param layerContexts which is the cell [ ILayerContexts ]
	 * @param layerOptions which is a map of LayerEncoderOption keyed on their
	 *            key field
	 * @return boolean as true to export this layer or false to not export
	 */
	protected boolean allowLayerExport(CELayer layer, List<ILayerContext> layerContexts, Map<String, LayerEncoderOption> layerOptions) {
		return true;
	}

	/**
	 * Find the layer index of the layer or -1 which should be SENTINEL_NO_LAYER_FOUND
	 * 
	 * @param layer
	 * @param layerContexts
	 * @return layer index of the layer or SENTINEL_NO_LAYER_FOUND
	 */
	protected static int getLayerIndex(CELayer layer, List<ILayerContext> layerContexts) {
		// The first matching context wins. Its stored layer index is returned, not its position in
		// the list.
		int layer_index = SENTINEL_NO_LAYER_FOUND;
		for(int i = 0; i < layerContexts.size(); ++i)
		{
			if(layerContexts.get(i).getLayer().equals(layer))
			{
				layer_index = layerContexts.get(i).getLayerIndex();
				break;
			}
		}
		return layer_index;
	}

	/**
	 * Set the common options that are found from environment.  Derived work can
	 * call this just before writing to force a baseName, applicationName, etc
	 * 
	 * @param model which is the context from which the layer is to be exported
	 */
	protected void setCommonOptions(CEModel model, EncoderOptions eo) {
		// Only keys already in the options are overwritten. This fills in values the format
		// declared and never adds new keys.
		if(eo.containsKey("baseName"))
		{
			// Passes false here, unlike generateInit and getBaseDir, which pass true. The base
			// name becomes the scene file name without its extension, e.g. "city.cej" gives
			// "city".
			IEditorPart editor = CGAUtilities.getActiveCEEditor(false);
			if(editor != null)
			{
				IFile file = EditorUtilities.getResource(editor);
				String fn = file.getName();
				fn = TextUtilities.stripFileExtension(fn);
				eo.put("baseName", fn);
			}
			else
				eo.put("baseName", "default_no_active_scene");
		}
		if(eo.containsKey("writeLog"))
			eo.put("writeLog", true);
		if(eo.containsKey("applicationName"))
			eo.put("applicationName", "CityEngine");
		if(eo.containsKey("applicationVersion"))
			eo.put("applicationVersion", Version.getVersionString());
		if(eo.containsKey("applicationString"))
			eo.put("applicationString", Version.getFullVersionString());
		if(eo.containsKey("applicationVendor"))
			eo.put("applicationVendor", "Example Vendor Ltd");
		if(eo.containsKey("author"))
		{			
			String userName = SystemInfo.getUserName();
			// An unknown user name is stored as an empty string, not null.
			eo.put("author", userName != null ? userName : "");
		}
	}
	
	public void setPath(String path) {}

	/**
	 * Builds the context from the model stored in initialize. The model argument is not used.
	 */
	public CEModelGenerateContext getGenerateContext(CEModel model, List<IDerivable> derivables, EncoderOptions options) {
		return new CEModelGenerateContext(this.model, derivables);
	}

	public EncodeDetailProvider getEncodeDetailProvider() {
		return edProvider;
	}

	/**
	 * Does nothing when the detail provider logged nothing. The file goes to getFileDir as
	 * baseName plus ".log". Write errors are logged without a dialog.
	 */
	protected void writeExportLog(String baseName) {
		String log = edProvider.getStringLog();
		if (!log.equals("")) {
			File file = new File(getFileDir().getPath(), baseName + EXPORT_LOG_EXT);
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(log);
			} catch (IOException e) {
				LOG.severeNoDialog(e);
			}
		}
	}
}
