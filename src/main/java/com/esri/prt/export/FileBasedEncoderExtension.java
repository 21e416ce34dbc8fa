package com.esri.prt.export;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.FileCallbacks;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.MegaMap;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.ICEModelProvider;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CETransientLayerSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Vector3D;
import org.corebounce.rcp.ExtensionRegistry;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Text;

/**
 * Encoder extension implementation that writes to a file.
 * 
 */
public class FileBasedEncoderExtension extends AbstractEncoderExtension implements ITerrainExportSupport {
	private static final Log LOG = Activator.getDefault().log;

	private static final ExtensionRegistry<AbstractEncoderExtension> encoderExtensions;
	static 
	{
		encoderExtensions = new ExtensionRegistry<AbstractEncoderExtension>(Activator.ID, "encoderExtension");
	}
	

	/**
	 * gets the associated extension for the encoder, a plain FileBasedEncoderExtension if none is associated,
	 * or null if the extension could not be created.
	 * @param encoderId
	 */
	public static AbstractEncoderExtension getExtensionFor(final String encoderId) {
		try {
			// Encoder ids with no registered extension class get a plain file-based extension
			// rather than null.
			Class<? extends AbstractEncoderExtension> extClass = encoderExtensions.getTypeRegistry().get(encoderId);
			if (extClass == null) {
				return new FileBasedEncoderExtension(encoderId);
			} else {
				// NOTE: if this call fails here, the encoder extension must have a public parameterless constructor!
				return extClass.newInstance();
			}
		} catch (Throwable t) {
			LOG.warning(t);
		}
		return null;
	}

	
	/**
	 * General Settings. this class is adaptable
	 * 
	 */
	public static class GeneralSettings extends TerrainGeneralSettings {
		public GeneralSettings() 
		{
			super("General Settings", "0");			
		}
	}
	
	
	public static class MaterialGeneralSettings extends BasicGeneralSettings {
		public MaterialGeneralSettings() 
		{
			super("General Settings", "0");			
		}
	}
	
	
	protected BasicGeneralSettings generalSettings;

	
	/**
	 * The bounding box of all derivables.
	 */
	protected C3DBoundingBox derivableBBox;
		
	
	public FileBasedEncoderExtension() {
		this(null);
	}

	public FileBasedEncoderExtension(final String encoderId) 
	{
		// A null id skips the encoder lookup and falls back to the terrain-capable general
		// settings.
		if (encoderId != null && CEClient.getEncoderInfo(encoderId).getContentType() == AbstractCodecInfo.ContentType.CT_MATERIAL) {
			this.generalSettings = new MaterialGeneralSettings();
		} else {
			this.generalSettings = new GeneralSettings();
		}
	}

	
	@Override
	public void validateExtensionOptions(IWizardPage page, EncoderOptions options) 
	{
		if (generalSettings instanceof TerrainGeneralSettings) {
			final TerrainGeneralSettings tgs = (TerrainGeneralSettings)generalSettings;
			// The simplify option only makes sense when some terrain is exported, so it is
			// disabled for TERRAIN_NONE.
			generalSettings.setEnabled("Simplify Terrain Meshes", tgs.terrainMode != ETerrainMode.TERRAIN_NONE);		
		}
		
		if (generalSettings instanceof GeometryGeneralSettings) {
			ExportUtilities.updateErrorFallbackOption(options, (GeometryGeneralSettings)generalSettings);
		}
	}
	
	
	@Override
	public boolean checkOptions(IWizardPage page, EncoderOptions options) 
	{
		File dir = new File(generalSettings.outputPath);
		// A missing path fails isDirectory already; on failure the wizard page shows the error and
		// the superclass checks are skipped.
		boolean okay = dir.isDirectory() && dir.exists();
		if (page instanceof WizardPage) {
			((WizardPage)page).setErrorMessage(okay ? null : I18N.INVALID_OUTPUT_PATH_generalSettings_outputPath.value(generalSettings.outputPath));
		}
		
		if (okay) {
			return super.checkOptions(page, options);
		} else {
			return false;
		}
	}

	@Override
	public EncoderOptions initialize(CEModel model, EncoderOptions os) 
	{
		EncoderOptions options = super.initialize(model, os);
		// Overwrites any earlier output path with the active scene's models folder, or a
		// placeholder when no scene is open.
		generalSettings.outputPath = ExportUtilities.getCurrentModelFolder("default_no_active_scene");
		setCommonOptions(model, options);
		return options;
	}
	
	
	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList options) throws Exception {
		super.generateInit(job, options);
		
		if (edProvider.isLogActive()) {
			// Only the last options entry supplies the encoder info for the log record.
			EncoderOptions log = new EncoderOptions(options.getLast().getEncoderInfo());
			generalSettings.addSettingsToOptions(log);
			edProvider.addOptions(log);
		}
	}

	public CEModelGenerateContext getGenerateContext(CEModel model, List<IDerivable> ders, EncoderOptions options) {
		if (generalSettings instanceof GeometryGeneralSettings) {
			// Shape export forces the IDENTITY rule on non-transient derivables so start shapes
			// are written unchanged.
			return ExportUtilities.getGenerateContext(model, ders, ((GeometryGeneralSettings)generalSettings).exportGeometry.requiresIdentityRule());
		} else {
			return ExportUtilities.getGenerateContext(model, ders, false);
		}
	}

	
	@Override
	public void setPath(String path) {
		super.setPath(path);
		generalSettings.outputPath = path;
	}
	
	
	public File getFileDir() {
		return new File(generalSettings.outputPath);
	}

	

	@SuppressWarnings("resource")
	@Override
	public OutputStream createStream(final String encoder, final AbstractCodecInfo.ContentType type, final String name, final IPRTDelegate.OpenMode mode) throws IOException {
		return FileCallbacks.createFileStream(encoder, type, new File(generalSettings.outputPath), name, mode);
	}

	@Override
	public void closeStream(OutputStream stream, int[] results) throws IOException {
		stream.close();
	}

	@Override
	public boolean streamsAlwaysSeekable() {
		return true;
	}

	
	/**
	 * this call is used to add the layer name and UID of the CELayer, if the given derivable refers to a CELayer.<br>
	 * @param megamap
	 * @param der
	 */
	public static void addLayerNameAndUID(final MegaMap megamap, final IDerivable der)
	{
		CELayer layer = getLayerOfDerivable(der);
		if (layer != null)
		{
			// Both keys are added only when the derivable resolves to a layer; otherwise the
			// megamap is left untouched.
			megamap.add("/enc/layerName", layer.getLabel());
			megamap.add("/enc/layerUID", layer.getUUIDString());
		}
	}

	
	public static CELayer getLayerOfDerivable(final IDerivable der)
	{
		// get CELayer of derivable's source
		CELayer layer = null;
		// Transient layer sources carry their layer directly; other derivables are resolved
		// through their source's container.
		if (der instanceof CETransientLayerSource)
		{
			CETransientLayerSource layerSource = (CETransientLayerSource)der;
			layer = layerSource.getLayerObject();
		}
		else
		{
			Object container = der.getDerivableSource().getContainer();
			if (container instanceof CELayer)
				layer = (CELayer) container;
		}
		return layer;
	}

	
	/**
	 * this call is used to add all of the objects attributes as meta data to the megamap datastructure 
	 * which is passed as input<br>
	 * the attributes set on the derivable's UUID at object level, and at its sub object id (if set),
	 * are added, except those starting with "/ce/" or "/shapeTree/localEdits/".
	 * the keys are exported with "/enc/metaData/" prefixed to the key.
	 * @param megamap 
	 * @param der the derivable to extract the attributes from
	 */
	public static void addObjectAttributes(MegaMap megamap, IDerivable der)
	{
		if (der instanceof ICEModelProvider) {
			Set<String> names = new HashSet<>();
			CEObjectAttributeMap attrMap = ((ICEModelProvider)der).getModel().getAttributeMap();
			UUID uuid = der.getUUID();
			// A sub-object id of -1 means object level, so those names are always gathered and
			// sub-object names are merged into the same set, dropping duplicates.
			attrMap.getNames(uuid, -1, names);
			if (der.getSubObjId() != -1) {
				attrMap.getNames(uuid, der.getSubObjId(), names);
			}
			for (String attrName : names) {
				// skip "internals"
				if (attrName.startsWith("/ce/")) continue;
				if (attrName.startsWith("/shapeTree/localEdits/")) continue;
				// For example "height" is exported as "/enc/metaData/height".
				megamap.add("/enc/metaData/" + attrName, (Object) attrMap.get(der, attrName));
			}
		}
	}	

	
	public void visitDerivable(GenerateJob job, MegaMap megamap, IDerivable der) {
		// do nothing by default
	}

	
	/**
	 * Computes the bounding box of all 3D objects in the selection.
	 */
	@Override
	public void preSettingsCheck(ExportSelection selection) throws Exception {
		super.preSettingsCheck(selection);
		
		// The box is rebuilt on every check so a previous selection does not widen it; exportables
		// that are not 3D objects do not contribute.
		derivableBBox = new C3DBoundingBox();
		
		// calculate the bounding box of all derivables
		Iterator<IExportable> it = selection.iterator();
		while (it.hasNext()) {
			IExportable exp = it.next();
			if (exp instanceof IC3DObject) {
				IC3DObject cobj = (IC3DObject)exp;
				derivableBBox.add(cobj.getBoundingBox());
			}
		}
	}

	
	public void processSetCallback(AbstractExportContext ctx, EncoderOptions options, final AbstractAdapter<?> adapter, Object target, Object newValue) {
		// Null targets and text-field edits are ignored so that typing into a field does not
		// trigger the offset reset.
		if (target == null) return; // ignore calls with NULL containers
		
		if (target instanceof Text) return; // ignore calls from Text fields
		
		
		if (ctx instanceof PRTModelExportContext) {
			final PRTModelExportContext pctx = (PRTModelExportContext)ctx;

			// when the global offset field is set, reset it to the negated center of the derivables' bounding box
			FieldInfo fieldInfo = pctx.getFieldInfo("globalOffset");
			if (fieldInfo != null) {
				final AbstractAdapter offsetAdapter = fieldInfo.getAdapter();
				// Compared by identity: only the adapter of the globalOffset field triggers the
				// reset.
				if (adapter == offsetAdapter) {
					// Runs asynchronously on the SWT thread, after the current set has finished,
					// and uses the bounding box from the latest preSettingsCheck.
					ExecDomain.SWT.schedule(new GuardedRunnable() {
						@Override
						protected void runGuarded() throws Throwable {
							CEModel model = CEModelProvider.getDefault().getCurrentModel();
							Vector3D refPoint = model.getOrigin().render2wc(derivableBBox.getCenter());
							// Negates in place, so a box centered at (10, 5, 0) gives an offset of
							// (-10, -5, 0) in world coordinates.
							refPoint.negate(refPoint);
							offsetAdapter.trySet(refPoint.c);
						}
					}, Exec.ASYNC);
				}
			}
		}		
	}
	
	
	@Override
	public void addOptions(AbstractExportContext ctx) {
		super.addOptions(ctx);

		// add general settings here
		generalSettings.addOptions(ctx);
	}

	@Override
	public ILayerContextFactory getLayerContextFactory(LinkedHashMap<String, LayerEncoderOption> options, List<ILayerContext> layerContexts, List<PRTModelExportContext.ExportLayer> exportLayers) {
		// no layer support for file based encoder extension
		return null;		
	}

	/**
	 * Returns the general settings as geometry settings.
	 */
	public GeometryGeneralSettings getGeneralSettings() {
		// Throws ClassCastException when generalSettings is not a GeometryGeneralSettings.
		return (GeometryGeneralSettings)generalSettings;
	}
	

	@Override
	public ETerrainMode getTerrainMode() {
		if (generalSettings instanceof TerrainGeneralSettings) {
			return ((TerrainGeneralSettings)generalSettings).terrainMode;
		} else {
			return ETerrainMode.TERRAIN_NONE;
		}
	}

	@Override
	public boolean doSimplifyTerrain() {
		if (generalSettings instanceof TerrainGeneralSettings) {
			return ((TerrainGeneralSettings)generalSettings).simplifyTerrain;
		} else {
			return false;
		}
	}
	
}
