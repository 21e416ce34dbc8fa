/*
 * Builds the per-layer option table for web scene export and moves its values into encoder
 * options. The constructor fills defaults for every export layer, adds a column for each model
 * option outside OPTION_FILTER, and adds a separate texture preset column last.
 * WebSceneLayerContext handles edits: picking a preset rewrites the hidden texture sub-options,
 * and edits to locked fields of the panorama layer are ignored. validateAndUpdate then writes each
 * option, passing the matching scene-level value from the encoder extension as the override value.
 * textureOption and panoramaLayerIndex are shared between the constructor, setDefaultValues and
 * the contexts.
 */
package com.esri.prt.export.webscene;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.EncoderOptionAnnotation;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.export.AbstractLayerContextFactory;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CELayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.corebounce.caf.Flags;
import org.corebounce.util.ArrayUtilities;

public class WebSceneLayerContextFactory extends AbstractLayerContextFactory implements IWebSceneEncoderKeys {

	/**
	 * These keys get no column; the texture ones are set only through the preset column, and
	 * layerUID is filled from the layer UUID.
	 */
	static final String[] OPTION_FILTER = new String[] {
		"layerUID",
		IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_QUALITY,
		IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_COMPRESSION,
		IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_SCALING,
		IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_MAXDIM,
		IWebSceneEncoderKeys.EO_EA_LAYER_TEXTURE_ENCODING,
	};
	/**
	 * Holds one entry per export layer, either a preset display label or "Scene Setting"; it is
	 * not part of the model map.
	 */
	LayerEncoderOption textureOption;

	/**
	 * Remains -1 unless setDefaultValues finds the panorama layer, and -1 matches no layer index,
	 * so no context then applies the panorama restrictions.
	 */
	int panoramaLayerIndex = -1;
	
	/**
	 * textureOption must exist before setDefaultValues runs, because that method writes a preset
	 * or "Scene Setting" into it for every layer.
	 */
	public WebSceneLayerContextFactory(LinkedHashMap<String, LayerEncoderOption>  model, List<ILayerContext> contexts, List<PRTModelExportContext.ExportLayer> exportLayers) {
		setup(model, contexts, exportLayers);

		List<AbstractRuleFileInfo.CGAAnnot> annotations = new ArrayList<AbstractRuleFileInfo.CGAAnnot>();
		annotations.add(TexturePresets.createPerLayerRangeAnnotation());
		annotations.add(TexturePresets.createPerLayerLabelAnnotation());
		EncoderOptionAnnotation annotation = new EncoderOptionAnnotation(TexturePresets.getLabel(), annotations);
		textureOption = new LayerEncoderOption(TexturePresets.KEY, TexturePresets.TYPE, annotation, exportLayers.size());
		
		setDefaultValues(model, exportLayers);

		for (Map.Entry<String, LayerEncoderOption> e : model.entrySet())
			if (!ArrayUtilities.containsEquals(OPTION_FILTER, e.getKey())) {
				Flags flags = e.getValue().getFlags();
				// Interaction and metadata columns, like the texture column, get the fixed
				// scene-setting item appended to their flags.
				if (e.getKey().equals(IWebSceneEncoderKeys.EO_SA_LAYER_INTERACTION) || e.getKey().equals(IWebSceneEncoderKeys.EO_SA_LAYER_METADATA)) {
					appendSceneSettingFixedItem(flags);
				}
				addColumn(e.getValue(), DEFAULT_COLUMN_WIDTH);
			}
		// The texture preset column always comes last, with a width of 50.
		appendSceneSettingFixedItem(textureOption.getFlags());
		addColumn(textureOption, 50);
	}

	@Override
	protected ILayerContext createContext(CELayer layer, int layerIndex) {
		return new WebSceneLayerContext(layer, layerIndex);
	}

	/**
	 * Fills each layer's slot in every model option, and also panoramaLayerIndex and
	 * textureOption, walking exportLayers in order so the loop counter is the layer index.
	 */
	private void setDefaultValues(LinkedHashMap<String, LayerEncoderOption> model, List<PRTModelExportContext.ExportLayer> exportLayers) {
		int layerIndex = 0;
		for (PRTModelExportContext.ExportLayer exportLayer : exportLayers) {
			CELayer layer = exportLayer.layer;
			String label = layer.getLabel();
			UUID layerUUID = layer.getUUID();
			ExportSelection selection = exportLayer.selection;
			String name;
			String group;
			// The label is split at its first dot: "City.Roads.Main" gives group "City" and name
			// "Roads.Main", while a label with no dot keeps the whole label as name and group
			// null.
			int groupIndex = label.indexOf('.');
			if (groupIndex == -1) {
				name = label;
				group = null;
			} else {
				name = label.substring(groupIndex + 1);
				group = label.substring(0, groupIndex);
			}

			// The panorama layer is found by comparing UUIDs with the layer returned by
			// WebSceneEncoderExtension.getPanoramaLayer().
			boolean isPanoramaLayer = layerUUID.equals(WebSceneEncoderExtension.getPanoramaLayer().getUUID());
			if (isPanoramaLayer) {
				panoramaLayerIndex = layerIndex;
			}
			boolean isTerrainLayer = layer instanceof CEAttributeLayer && ((CEAttributeLayer) layer).isTerrainLayer();

			// Panorama takes precedence over terrain; a layer that is neither keeps a null preset
			// and defers to the scene setting.
			String texturePreset = null;
			if (isPanoramaLayer) {
				texturePreset = TexturePresets.ORIGINAL.toString();
			} else if (isTerrainLayer) {
				texturePreset = TexturePresets.HIGH.toString();
			}

			if (texturePreset != null) {
				TexturePresets.apply(model, layerIndex, texturePreset);
				textureOption.setValue(layerIndex, texturePreset);
			} else {
				textureOption.setValue(layerIndex, "Scene Setting");
				textureOption.setOverride(layerIndex);
			}

			// Each model key gets this layer's value from one branch below; the texture
			// sub-options get an override mark only when no preset was applied, matching the
			// texture column.
			for (LayerEncoderOption layerOption : model.values()) {
				String layerOptionKey = layerOption.getKey();
				if (layerOptionKey.compareTo("layerUID") == 0) {
					layerOption.setValue(layerIndex, layerUUID.toString());
				} else if (layerOptionKey.compareTo(EO_SA_LAYER_NAME) == 0) {
					layerOption.setValue(layerIndex, name);
				} else if (layerOptionKey.compareTo(EO_BA_LAYER_ENABLED) == 0) {
					// Panorama and terrain layers are enabled by visibility; any other layer is
					// enabled only if its export selection is not empty.
					if (isPanoramaLayer || isTerrainLayer) {
						layerOption.setValue(layerIndex, layer.isVisible());
					} else {
						layerOption.setValue(layerIndex, !selection.isEmpty());
					}
				} else if (layerOptionKey.compareTo(EO_SA_LAYER_GROUP) == 0) {
					// With no group the group option is left as it is for this layer.
					if (group != null)
						layerOption.setValue(layerIndex, group);
				} else if (layerOptionKey.compareTo(EO_SA_LAYER_STATE) == 0) {
					if (isPanoramaLayer || isTerrainLayer) {
						layerOption.setValue(layerIndex, EO_EV_LAYER_STATE_BACKDROP);
					} else {
						if (layer.isVisible()) {
							layerOption.setValue(layerIndex, EO_EV_LAYER_STATE_VISIBLE);
						} else {
							layerOption.setValue(layerIndex, EO_EV_LAYER_STATE_HIDDEN);
						}
					}
				} else if (layerOptionKey.compareTo(EO_SA_LAYER_INTERACTION) == 0) {
					// Interaction and metadata are fixed for panorama and terrain layers; for
					// others the cell reads "Scene Setting" and is marked as overridden.
					if (isPanoramaLayer || isTerrainLayer) {
						layerOption.setValue(layerIndex, Interaction.LOCKED.value());
					} else {
						layerOption.setValue(layerIndex, "Scene Setting");
						layerOption.setOverride(layerIndex);
					}

				} else if (layerOptionKey.compareTo(EO_SA_LAYER_METADATA) == 0) {
					if (isPanoramaLayer || isTerrainLayer) {
						layerOption.setValue(layerIndex, Metadata.NONE.value());
					} else {
						layerOption.setValue(layerIndex, "Scene Setting");
						layerOption.setOverride(layerIndex);
					}
				} else if (layerOptionKey.compareTo(EO_EA_LAYER_TEXTURE_ENCODING) == 0) {
					if (texturePreset == null)
						layerOption.setOverride(layerIndex);
				} else if (layerOptionKey.compareTo(EO_FA_LAYER_TEXTURE_QUALITY) == 0) {
					if (texturePreset == null)
						layerOption.setOverride(layerIndex);				
				} else if (layerOptionKey.compareTo(EO_IA_LAYER_TEXTURE_COMPRESSION) == 0) {
					if (texturePreset == null)
						layerOption.setOverride(layerIndex);				
				} else if (layerOptionKey.compareTo(EO_FA_LAYER_TEXTURE_SCALING) == 0) {
					if (texturePreset == null)
						layerOption.setOverride(layerIndex);				
				} else if (layerOptionKey.compareTo(EO_IA_LAYER_TEXTURE_MAXDIM) == 0) {
					if (texturePreset == null)
						layerOption.setOverride(layerIndex);				
				} else {
					// A model key outside the handled set fails this check only when assertions
					// are enabled; otherwise it is left alone.
					assert (false);
				}
			}

			layerIndex++;
		}
	}

	/**
	 * Writes the per-layer settings to the encoder options, applying the scene-level
	 * settings to layer settings that are set to the scene setting.
	 */
	@Override
	public void validateAndUpdate(PRTModelExportContext exportContext, LinkedHashMap<String, LayerEncoderOption> model, EncoderOptions encoderOptions) {
		// The export context's encoder extension must be a WebSceneEncoderExtension, or these
		// casts throw ClassCastException.
		WebSceneEncoderExtension ee = (WebSceneEncoderExtension) exportContext.getEncoderExtension();
		WebSceneEncoderExtension.WSGeneralSettings localGeneralOptions = (WebSceneEncoderExtension.WSGeneralSettings)ee.getGeneralSettings();
		WebSceneEncoderExtension.TextureSettings localTextureOptions = ee.texSettings;

		// Only the seven keys matched below get a scene-level override value, taken from the
		// general or texture settings; the scene texture preset supplies maxDim, scaling, quality,
		// compression and encoding, and other keys pass null.
		for (LayerEncoderOption layerOption : model.values()) {
			Object overrideValue = null;
			if (EO_SA_LAYER_INTERACTION.equals(layerOption.getKey())) {
				overrideValue = localGeneralOptions.interaction.value();
			} else if (EO_SA_LAYER_METADATA.equals(layerOption.getKey())) {
				overrideValue = localGeneralOptions.metadata.value();
			} else if (EO_IA_LAYER_TEXTURE_MAXDIM.equals(layerOption.getKey())) {
				overrideValue = localTextureOptions.textures.getMaxDim();
			} else if (EO_FA_LAYER_TEXTURE_SCALING.equals(layerOption.getKey())) {
				overrideValue = localTextureOptions.textures.getScaling();
			} else if (EO_FA_LAYER_TEXTURE_QUALITY.equals(layerOption.getKey())) {
				overrideValue = localTextureOptions.textures.getQuality();
			} else if (EO_IA_LAYER_TEXTURE_COMPRESSION.equals(layerOption.getKey())) {
				overrideValue = localTextureOptions.textures.getCompression();
			} else if (EO_EA_LAYER_TEXTURE_ENCODING.equals(layerOption.getKey())) {
				overrideValue = localTextureOptions.textures.getEncoding();
			}
			layerOption.toEncoderOptions(encoderOptions, overrideValue);
		}
	}


	/**
	 * Applies per-layer edits, adding the texture preset logic and the panorama restrictions to
	 * the default handling.
	 */
	class WebSceneLayerContext extends DefaultLayerContext {

		public WebSceneLayerContext(CELayer layer, int layerIndex) {
			super(layer, layerIndex);
		}

		@Override
		public void setValue(LinkedHashMap<String, LayerEncoderOption> model, int column, Object value) {
			LayerEncoderOption option = getOption(column);
			// For the panorama layer, edits to name, group, interaction, metadata and state are
			// dropped, and so is picking No Textures; returning early also skips super.setValue,
			// so nothing is stored.
			if (layerIndex == panoramaLayerIndex) {
				String key = option.getKey();
				if (key.equals(EO_SA_LAYER_NAME))
					return;
				if (key.equals(EO_SA_LAYER_GROUP))
					return;
				if (key.equals(EO_SA_LAYER_INTERACTION))
					return;
				if (key.equals(EO_SA_LAYER_METADATA))
					return;
				if (key.equals(EO_SA_LAYER_STATE))
					return;
				if (option == textureOption && value.equals(TexturePresets.NO_TEXTURES.toString()))
					return;
			}
			
			if (option == textureOption) {
				// "Scene Setting" marks all five texture sub-options as overridden; any other
				// value clears the overrides and writes the preset's values.
				if ("Scene Setting".equals(value)) {
					model.get(IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_MAXDIM).setOverride(layerIndex);
					model.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_SCALING).setOverride(layerIndex);
					model.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_QUALITY).setOverride(layerIndex);
					model.get(IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_COMPRESSION).setOverride(layerIndex);
					model.get(IWebSceneEncoderKeys.EO_EA_LAYER_TEXTURE_ENCODING).setOverride(layerIndex);
				} else {
					model.get(IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_MAXDIM).removeOverride(layerIndex);				
					model.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_SCALING).removeOverride(layerIndex);				
					model.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_QUALITY).removeOverride(layerIndex);				
					model.get(IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_COMPRESSION).removeOverride(layerIndex);				
					model.get(IWebSceneEncoderKeys.EO_EA_LAYER_TEXTURE_ENCODING).removeOverride(layerIndex);				
					// apply writes the chosen preset into maxDim, scaling, quality and encoding;
					// compression gets its override removed but no new value.
					TexturePresets.apply(model, layerIndex, (String) value);
				}
			}
			
			// Runs after the texture handling, so the texture column also stores the chosen label
			// or "Scene Setting".
			super.setValue(model, column, value);
		}
		
	}
}
