package com.esri.prt.export;

import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.procedural.cemodel.CELayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.corebounce.caf.Flags;
import org.corebounce.collections.IntList;
import org.corebounce.util.ArrayUtilities;

/**
 * Holds the per-layer option columns. Each addColumn call adds one encoder option and its width at
 * the same position, so the width, type, flag and label arrays all line up by column index.
 */
public abstract class AbstractLayerContextFactory implements ILayerContextFactory {

	public static final int DEFAULT_COLUMN_WIDTH = 100;
	public static final String SCENE_SETTING = "Scene Setting";

	private IntList columnWidths = new IntList();
	private List<LayerEncoderOption> encoderOptions = new ArrayList<>();

	/**
	 * @see ILayerContextFactory#setup(LinkedHashMap, List, List)
	 */
	public void setup(LinkedHashMap<String, LayerEncoderOption> options, List<ILayerContext> layerContexts, List<PRTModelExportContext.ExportLayer> exportLayers) {
        // The context index is the layer's position in exportLayers, and later lookups by layer
        // index depend on this order.
        for (int i = 0; i < exportLayers.size(); i++) {
            layerContexts.add(createContext(exportLayers.get(i).layer, i));
        }
	}
	
	protected void addColumn(LayerEncoderOption encoderOption, int columnWidth) {
		this.encoderOptions.add(encoderOption);
		columnWidths.add(columnWidth);
	}

	/**
	 * Return the column widths for the stock column factory
	 * 
	 * @return column widths of this factory
	 */
	@Override
	public int[] getColumnWidths() {
		return (int[]) columnWidths.toSimpleArray();
	}
	
	/**
	 * Return the column types for the stock column factory
	 * 
	 * @return column types of this factory
	 */
	@Override
	public Class<?>[] getColumnTypes() {
		// One entry per added column, in the order of the addColumn calls.
		return encoderOptions.stream().map(LayerEncoderOption::getValueType).toArray(Class<?>[]::new);
	}

	/**
	 * Return the column flags for the stock column factory
	 * 
	 * @return column flags of this factory
	 */
	@Override
	public Flags[] getColumnFlags() {
		return encoderOptions.stream().map(LayerEncoderOption::getFlags).toArray(Flags[]::new);
	}
	
	/**
	 * Return the column labels for the stock column factory
	 * 
	 * @return column labels of this factory
	 */
	@Override
	public String[] getColumnLabels() {
		return encoderOptions.stream().map(LayerEncoderOption::getLabel).toArray(String[]::new);
	}
	
	protected abstract ILayerContext createContext(CELayer layer, int layer_index);

	@Override
	public void validateAndUpdate(PRTModelExportContext exportContext, LinkedHashMap<String, LayerEncoderOption> encoderOptionsMap, EncoderOptions eo) {
		// The column list is not used here. Every option in the map is written into the encoder
		// options.
		for (LayerEncoderOption option : encoderOptionsMap.values()) {
			option.toEncoderOptions(eo, null);
		}
	}

	/**
	 * Append "Scene Setting" to a flag "fixed list" item
	 * 
	 * @param flags which is the input Flags record
	 * @return Flags record
	 */
	protected static Flags appendSceneSettingFixedItem(Flags flags) {
		// The flags object passed in is changed in place and then returned.
		String[] fixedList = (String[]) flags.get(Flags.Flag.FIXED_LIST);
		flags.set(Flags.Flag.FIXED_LIST, ArrayUtilities.append(fixedList, SCENE_SETTING));
		return flags;
	}


	/**
	 * Default layer context that extracts data from a layer option.  Override
	 * getValue if desired for special conversion.
	 */
	public class DefaultLayerContext implements ILayerContext {

		protected CELayer layer;
		protected int layerIndex;

		public DefaultLayerContext(CELayer layer, int layerIndex) {
			this.layer = layer;
			this.layerIndex = layerIndex;
		}

		@Override
		public Object getValue(LinkedHashMap<String, LayerEncoderOption> options, int columnIndex) {
			LayerEncoderOption layerEncoderOption = getOption(columnIndex);
			if(layerEncoderOption.hasOverride(layerIndex))
				return SCENE_SETTING;
			return layerEncoderOption.getValue(layerIndex);
		}

		@Override
		public void setValue(LinkedHashMap<String, LayerEncoderOption> options, int columnIndex, Object value) {
			LayerEncoderOption layerEncoderOption = getOption(columnIndex);
			if(SCENE_SETTING.equals(value)) {
				layerEncoderOption.setOverride(layerIndex);
			} else {
				// The override is cleared before the value is stored, so the new value is shown
				// rather than "Scene Setting".
				layerEncoderOption.removeOverride(layerIndex);
				layerEncoderOption.setValue(layerIndex, value);
			}
		}

		@Override
		public LayerEncoderOption getOption(int columnIndex) {
			// The column index must be less than the number of added columns, or the list lookup
			// throws.
			return encoderOptions.get(columnIndex);
		}

		@Override
		public CELayer getLayer() {
			return layer;
		}

		@Override
		public int getLayerIndex() {
			return layerIndex;
		}
	}

}
