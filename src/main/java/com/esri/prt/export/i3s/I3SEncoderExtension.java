/*
 * Adapts the file-based encoder extension for I3S export: it swaps in general settings with a
 * file-size choice, copies the model's scene projection into the options, rejects some layer kinds
 * and supplies the per-layer option table factory. The file size drives the "Maximum Tree Depth"
 * field of "Advanced Settings": addOptions lets grabLevelLimit find that field's adapter, and from
 * then on both the file-size adapter's redraw callback and each initialize push the chosen level
 * limit into it. validateExtensionOptions records whether layers are ignored, which
 * hasPerLayerOptions then reports.
 */
package com.esri.prt.export.i3s;

import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.GeometryGeneralSettings;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.ILayerContextFactory;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.environment.CEPanoramaLayer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.IUpdater;
import org.corebounce.caf.MutableFieldInfo;
import org.eclipse.jface.wizard.IWizardPage;

public class I3SEncoderExtension extends FileBasedEncoderExtension
{
	/**
	 * Format string with two %s slots, filled in order.
	 */
	public static final String OPENGIS_URL_TEMPLATE = "http://www.opengis.net/def/crs/%s/0/%s";
	/**
	 * Must match the name in the file-size field's annotation, since the GeneralSettings
	 * constructor looks the field up by this string.
	 */
	private static final String FILE_SIZE = "fileSize";
		
	/**
	 * Each size carries the tree depth limit it allows, rising from 2 for SMALL_FILE to 5 for
	 * HUGE_FILE.
	 */
	protected static enum FileSize
	{
		SMALL_FILE   (2),
		MIDSIZE_FILE (3), 
		LARGE_FILE   (4), 
		HUGE_FILE    (5), 
		;
		
		private int levelLimit;
		
		private FileSize(int levelLimit) {
			this.levelLimit = levelLimit;
		} 

		public int getLevelLimit() {
			return levelLimit;
		}
	}

	/**
	 * Extends the geometry settings with the file-size field and keeps the level-limit field in
	 * step with it.
	 */
	private static class GeneralSettings extends GeometryGeneralSettings
	{
		/**
		 * Despite its name this holds the file size; the SMALL_FILE default means a level limit of
		 * 2 until changed.
		 */
		@AdaptableField(name = FILE_SIZE, prefix = "a00", tooltip = "Defines the approximate file size and the limit of model details.")
		protected FileSize textures = FileSize.SMALL_FILE;

		/**
		 * Empty until grabLevelLimit finds the advanced field, so updateLevelLimit does nothing
		 * before then or if the field is absent.
		 */
		private Optional<AbstractAdapter<?>> levelLimitAdapter = Optional.empty();
		
		public GeneralSettings() {
			super("General Settings", "0");
			
			// The updater is registered once per settings object, so every redraw of the file-size
			// adapter reapplies the limit.
			AbstractAdapter<?> adapter = getFieldInfo(FILE_SIZE).getAdapter();
			
			adapter.register(new IUpdater() {
				@Override
				public void redraw(AbstractAdapter<?> source) {
					updateLevelLimit();					
				}
			});
		}
		
		public void updateLevelLimit() {
			if (levelLimitAdapter.isPresent()) {
				// For example choosing LARGE_FILE makes trySet receive 4.
				levelLimitAdapter.get().trySet(textures.getLevelLimit());
			}
		}
		
		public void grabLevelLimit(AbstractExportContext context) {
			// Looked up by group label and display name; a null result leaves the adapter empty
			// rather than failing.
			MutableFieldInfo levelLimitField = context.getField("Advanced Settings", II3SEncoderKeys.EO_INT_NAME_LEVEL_LIMIT);
			if (levelLimitField != null)
				levelLimitAdapter = Optional.of(levelLimitField.getAdapter());
		}
	}
	
	
	/**
	 * True until validateExtensionOptions reads the ignoreLayers option.
	 */
	private boolean hasLayerOptions = true;
	
	public I3SEncoderExtension() {
		// Replaces the base class settings; the casts to GeneralSettings below depend on this.
		generalSettings = new GeneralSettings();
	}
	
	@Override
	public void addOptions(AbstractExportContext context) {
		// grabLevelLimit runs only after the base class has added its options.
		super.addOptions(context);
		
		((GeneralSettings)generalSettings).grabLevelLimit(context);
	}
	
	@Override
	public EncoderOptions initialize(CEModel cemodel, EncoderOptions eo)
	{
		// The projection keys are overwritten only when both already exist and the model has a
		// scene coordinate system; otherwise the base values stay.
		EncoderOptions result = super.initialize(cemodel, eo);
		
		// update scene projection
		if (result.containsKey(II3SEncoderKeys.EO_SV_SCENE_CS_WKID) && result.containsKey(II3SEncoderKeys.EO_SV_SCENE_CS_AUTH) &&
		    cemodel != null && cemodel.getSceneCS() != null)
		{
			String scAuth = cemodel.getSceneCS().getAuthority();
			result.put(II3SEncoderKeys.EO_SV_SCENE_CS_WKID, cemodel.getSceneCS().getCode());
			result.put(II3SEncoderKeys.EO_SV_SCENE_CS_AUTH, scAuth);			
		}
		
		((GeneralSettings)generalSettings).updateLevelLimit();
		
		return result;
	}

	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList optionsList) throws Exception
	{
		// Call super class implementation, then set the output path on the last options again.
		super.generateInit(job, optionsList);
		optionsList.getLast().put("outputPath", generalSettings.outputPath); 
	}
	
	@Override
	public void visitDerivable(GenerateJob job, MegaMap megaMap, IDerivable derivable)
	{
		// Layer name and UID are added to the map before the object attributes.
		addLayerNameAndUID(megaMap, derivable);
		
		addObjectAttributes(megaMap, derivable);
	}
	
	@Override
	public File getBaseDir() {
		// Output goes under the output path from the general settings.
		return new File(generalSettings.outputPath);		
	}

	@Override
	public boolean hasPerLayerOptions()	{
		// false when the layers are ignored (see validateExtensionOptions)
		return hasLayerOptions;		
	}
	
	@Override
	public boolean isSupportedLayer(CELayer celayer) {
		// Panorama layers and attribute layers marked as terrain are rejected even when the base
		// class accepts them.
		return super.isSupportedLayer(celayer) && 
				 !(celayer instanceof CEPanoramaLayer) &&
				 !(celayer instanceof CEAttributeLayer && ((CEAttributeLayer)celayer).isTerrainLayer());
	}

	@Override
	public ILayerContextFactory getLayerContextFactory(LinkedHashMap<String, LayerEncoderOption> options, List<ILayerContext> layerContexts,
			   List<PRTModelExportContext.ExportLayer> exportLayers)
	{
		return new I3SLayerContextFactory(options, layerContexts, exportLayers);
	}
	
	@Override
	public void validateExtensionOptions(IWizardPage wizardPage, EncoderOptions eo) {
		super.validateExtensionOptions(wizardPage, eo);
				
		// The assert is checked only with assertions enabled; a missing value makes the unboxing
		// cast throw NullPointerException, and a non-Boolean throws ClassCastException.
		Object ignoreLayers = eo.get("ignoreLayers");
		assert(ignoreLayers instanceof Boolean);
		hasLayerOptions = !(boolean) ignoreLayers;
	}
	
	@Override
	public void updateOptionStates(EncoderOptions eo) {
		// The level-limit option is marked hidden whatever the options hold.
		eo.put(II3SEncoderKeys.EO_INT_STATE_LEVEL_LIMIT, II3SEncoderKeys.EO_STATE_VALUE_HIDDEN);
	}
}
