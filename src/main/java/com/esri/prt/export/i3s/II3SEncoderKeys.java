/*
 * Holds the I3S encoder's identifier, file extension, option keys, option values and state strings
 * shared by the extension and the layer factory.
 */
package com.esri.prt.export.i3s;

import com.esri.prt.export.ILayerAwareEncoderKeys;

public final class II3SEncoderKeys implements ILayerAwareEncoderKeys
{

	// The encoder identifier
	public static final String PRT_ID_I3S_ENCODER     = "com.esri.prt.codecs.I3SEncoder";

	// The file extension for slpk packages
	public static final String SLPK_FILE_DOTEXT     = ".slpk";

	public static final String EO_SA_LAYER_NAME  = "layerName";
	
	public static enum FeatureGranularity
	{
		/**
		 * Each constant's toString returns its option value string rather than its name, and the
		 * factory stores that string as the option value.
		 */
		PER_SHAPE {
			@Override
			public String toString() { return EO_EV_LAYER_FEATURE_GRANULARITY_PER_SHAPE; }
		},
		PER_LEAF_SHAPE {
			@Override
			public String toString() { return EO_EV_LAYER_FEATURE_GRANULARITY_PER_LEAF_SHAPE; }
		},
		;
		
		/**
		 * Aliased as EO_EA_LAYER_FEATURE_GRANULARITY below, so both names give the same key.
		 */
		public static final String KEY = "layerFeatureGranularity";
	}

	public static final String EO_EA_LAYER_FEATURE_GRANULARITY = FeatureGranularity.KEY;
	public static final String EO_EV_LAYER_FEATURE_GRANULARITY_PER_SHAPE      = "FEATURE_PER_SHAPE";
	public static final String EO_EV_LAYER_FEATURE_GRANULARITY_PER_LEAF_SHAPE = "FEATURE_PER_LEAF_SHAPE";

	public static final String EO_BA_LAYER_BACKFACE_CULLING = "layerBackfaceCulling";

	public static final String EO_SV_SCENE_CS_WKID = "sceneWkid";
	public static final String EO_SV_SCENE_CS_AUTH = "sceneAuth";

	/**
	 * A field display name, looked up under "Advanced Settings" by the extension, rather than an
	 * option key.
	 */
	public static final String EO_INT_NAME_LEVEL_LIMIT = "Maximum Tree Depth";
	/**
	 * The extension puts EO_STATE_VALUE_HIDDEN under this key to hide the level limit.
	 */
	public static final String EO_INT_STATE_LEVEL_LIMIT = "maxDepth_state";
	public static final String EO_STATE_VALUE_HIDDEN = "HIDDEN";

}
