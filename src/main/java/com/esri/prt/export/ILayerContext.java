/*
 * One row of the layer settings table. Cells are read and written by column index against a
 * layer-option map supplied by the caller, and the row also exposes the option for a column, its
 * layer, and the layer's index.
 */
package com.esri.prt.export;

import com.esri.prt.clients.ce.LayerEncoderOption;
import com.procedural.cemodel.CELayer;

import java.util.LinkedHashMap;

public interface ILayerContext {

    public Object getValue(LinkedHashMap<String, LayerEncoderOption> layerOptions, int column);

    public void setValue(LinkedHashMap<String, LayerEncoderOption> layerOptions, int column, Object value);

    public LayerEncoderOption getOption(int column);

    public CELayer getLayer();

    public int getLayerIndex();
}
