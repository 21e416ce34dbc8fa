/*
 * Builds the per-layer option table for I3S export. After the base setup it writes each option's
 * default value for every export layer, then adds a column for each option except "layerUID".
 * Layer contexts are plain DefaultLayerContext instances.
 */
package com.esri.prt.export.i3s;

import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.export.AbstractLayerContextFactory;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.cemodel.CELayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class I3SLayerContextFactory extends AbstractLayerContextFactory
{
	LayerEncoderOption textureOption;
	
	public I3SLayerContextFactory(LinkedHashMap<String, LayerEncoderOption> name2option, 
								  List<ILayerContext> layerContexts,
                                  List<PRTModelExportContext.ExportLayer> exportLayers)
	{
		super();
		
		// Base setup runs before the defaults are written and the columns are added.
		super.setup(name2option, layerContexts, exportLayers);
		
		setDefaultValues(name2option, exportLayers);

		for (Map.Entry<String, LayerEncoderOption> entry: name2option.entrySet()) {
			// The UID value is stored per layer but gets no column.
			if (!Objects.equals(entry.getKey(), "layerUID"))
				addColumn(entry.getValue(), DEFAULT_COLUMN_WIDTH);
		}
	}
	
	@Override
	protected ILayerContext createContext(CELayer celayer, int index) {
		return new DefaultLayerContext(celayer, index);
	}
	
	private void setDefaultValues(LinkedHashMap<String, LayerEncoderOption> name2option, List<PRTModelExportContext.ExportLayer> exportLayers)
	{
		// Values are indexed by position in exportLayers, so the third layer writes at index 2.
		int layerIdx = 0;
		for (PRTModelExportContext.ExportLayer el: exportLayers)
		{
			CELayer cel = el.layer;
			
			String layerName = cel.getLabel();
			UUID layerUID = cel.getUUID();

			for (LayerEncoderOption lo : name2option.values())
			{
				String key = lo.getKey();
				if (key.equals("layerUID"))
				{
					// Each layer's UUID is stored as its string form.
					lo.setValue(layerIdx, layerUID.toString());
				}
				else if (key.equals(II3SEncoderKeys.EO_SA_LAYER_NAME))
				{
					lo.setValue(layerIdx, layerName);
				}
				else if (key.equals(II3SEncoderKeys.EO_EA_LAYER_FEATURE_GRANULARITY))
				{
					// toString on PER_SHAPE yields "FEATURE_PER_SHAPE", so that string is the
					// stored default.
					lo.setValue(layerIdx, II3SEncoderKeys.FeatureGranularity.PER_SHAPE.toString());
				} 
				else if (key.equals(II3SEncoderKeys.EO_BA_LAYER_BACKFACE_CULLING))
				{
					// Backface culling starts off for every layer.
					lo.setValue(layerIdx, false);
				}
				else
					assert(false);
			}
			
			++layerIdx;
		}
	}
}
