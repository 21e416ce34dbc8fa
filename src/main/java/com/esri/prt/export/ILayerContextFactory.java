/*
 * Describes the columns of the layer table as parallel arrays (widths, types, flags, labels).
 * These are indexed by the same column numbers that ILayerContext uses, and validateAndUpdate
 * checks layer options against encoder options.
 */
package com.esri.prt.export;

import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.LayerEncoderOption;

import java.util.LinkedHashMap;

import org.corebounce.caf.Flags;

public interface ILayerContextFactory {

    public int[] getColumnWidths();

    public Class<?>[] getColumnTypes();

    public Flags[] getColumnFlags();

    public String[] getColumnLabels();

    public void validateAndUpdate(PRTModelExportContext context, LinkedHashMap<String, LayerEncoderOption> layerOptions, EncoderOptions options);
}
