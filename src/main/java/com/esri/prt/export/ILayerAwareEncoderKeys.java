/*
 * Holds the bare option name "layerUID", without the "/enc/" prefix that AK_S_LAYER_UID carries.
 */
package com.esri.prt.export;

public interface ILayerAwareEncoderKeys {
    public static final String EO_SA_LAYER_UID = "layerUID";
}
