/*
 * Defines the string keys and allowed string values of the web scene encoder's options. Keys with
 * the EO_ prefix name scene-level options, such as texture limits and the initial camera, and
 * per-layer options whose names end in A, such as name, group, state and texture settings. Each
 * EO_EV_ constant is one allowed value of the key declared just above it. The Interaction and
 * Metadata enums pair a display label, returned by toString, with the option value, returned by
 * value().
 */
package com.esri.prt.export.webscene;

import com.esri.prt.export.ILayerAwareEncoderKeys;

public interface IWebSceneEncoderKeys extends ILayerAwareEncoderKeys {
	
	/**
	 * Full attribute path of the elevation mode option; unlike the short EO_ keys, it carries the
	 * encoder's path prefix.
	 */
	public static final String AK_S_ELEVATION_MODE	=  "/enc/com.esri.prt.codecs.WebSceneEncoder/elevationMode";

	/** scene level */

	public static final String EO_I_WKID						= "wkid";
	public static final String EO_B_TEXTURE_ENABLED 			= "textureEnable";
	public static final String EO_I_TEXTURE_MAX_DIM				= "textureMaxDimension";
	public static final String EO_F_TEXTURE_SCALING_FACTOR		= "textureScalingFactor";
	public static final String EO_F_TEXTURE_QUALITY				= "textureQuality";
	public static final String EO_I_TEXTURE_COMPRESSION         = "textureCompression";
	public static final String EO_SA_INJECTJSON         		= "injectJSON";
	public static final String EO_S_INITIAL_CAMERA_NAME			= "initialCameraName";

	/** per layer */

	public static final String EO_SA_LAYER_NAME					= "layerName";
	public static final String EO_BA_LAYER_ENABLED				= "layerEnabled";	

	public static final String EO_SA_LAYER_GROUP				= "layerGroup";

	/**
	 * TexturePresets.getEncoding chooses among the three values below: SKIP for NO_TEXTURES,
	 * TRY_TO_REUSE_SOURCE for ORIGINAL, and REENCODE for every other preset.
	 */
	public static final String EO_EA_LAYER_TEXTURE_ENCODING							= "layerTextureEncoding";
	public static final String EO_EV_LAYER_TEXTURE_ENCODING_SKIP					= "SKIP";
	public static final String EO_EV_LAYER_TEXTURE_ENCODING_TRY_TO_REUSE_SOURCE		= "TRY_TO_REUSE_SOURCE";
	public static final String EO_EV_LAYER_TEXTURE_ENCODING_REENCODE				= "REENCODE";

	public static final String EO_FA_LAYER_TEXTURE_QUALITY				= "layerTextureQuality";
	public static final String EO_IA_LAYER_TEXTURE_COMPRESSION			= "layerTextureCompression";
	public static final String EO_FA_LAYER_TEXTURE_SCALING				= "layerTextureScaling";
	public static final String EO_IA_LAYER_TEXTURE_MAXDIM				= "layerTextureMaxDimension";

	/**
	 * WebSceneLayerContextFactory writes BACKDROP for panorama and terrain layers, and VISIBLE or
	 * HIDDEN for other layers depending on whether the layer is visible.
	 */
	public static final String EO_SA_LAYER_STATE					= "layerState";
	public static final String EO_EV_LAYER_STATE_BACKDROP			= "BACKDROP";
	public static final String EO_EV_LAYER_STATE_HIDDEN				= "HIDDEN";
	public static final String EO_EV_LAYER_STATE_VISIBLE			= "VISIBLE";

	/**
	 * Panorama and terrain layers get LOCKED by default; other layers defer to the scene-level
	 * Interaction choice.
	 */
	public static final String EO_SA_LAYER_INTERACTION				= "layerInteraction";
	public static final String EO_EV_LAYER_INTERACTION_PICKABLE		= "PICKABLE";
	public static final String EO_EV_LAYER_INTERACTION_LOCKED		= "LOCKED";

	/**
	 * The four values below are the only ones the Metadata enum can return from value().
	 */
	public static final String EO_SA_LAYER_METADATA					= "layerMetadata";
	public static final String EO_EV_LAYER_METADATA_NONE			= "NONE";
	public static final String EO_EV_LAYER_METADATA_ATTRIBUTES		= "ATTRIBUTES";
	public static final String EO_EV_LAYER_METADATA_REPORTS			= "REPORTS";
	public static final String EO_EV_LAYER_METADATA_ALL				= "ALL";
	
	/**
	 * toString gives the label shown to the user, while value() gives the string written into the
	 * option; LOCKED.value() is "LOCKED" but prints as "Locked".
	 */
	public enum Interaction {
		PICKABLE	{ @Override public String value() { return EO_EV_LAYER_INTERACTION_PICKABLE; } @Override public String toString() { return "Pickable"; } },
		LOCKED	    { @Override public String value() { return EO_EV_LAYER_INTERACTION_LOCKED; } 	@Override public String toString() { return "Locked"; } };

		/**
		 * Both constants override this, so the null base result is never returned for PICKABLE or
		 * LOCKED.
		 */
		public String value() {return null;}
	}
	public enum Metadata {
		NONE		{ @Override public String value() { return EO_EV_LAYER_METADATA_NONE;		} @Override public String toString() { return "None";		} },
		ATTRIBUTES	{ @Override public String value() { return EO_EV_LAYER_METADATA_ATTRIBUTES; } @Override public String toString() { return "Attributes";	} },
		REPORTS		{ @Override public String value() { return EO_EV_LAYER_METADATA_REPORTS;	} @Override public String toString() { return "Reports";	} },		
		ALL			{ @Override public String value() { return EO_EV_LAYER_METADATA_ALL;		} @Override public String toString() { return "All"; } };

		/**
		 * All four constants override this, so none of them returns null.
		 */
		public String value() {return null;}
	}
	
	/**
	 * Has the same string as TexturePresets.KEY, "textures".
	 */
	public static final String EEO_KEY_TEXTURES = "textures";
	public static final String EEO_LABEL_TEXTURES = "Textures";
	public static final String EEO_DESC_TEXTURES = "Texture settings for whole scene.";
	public static final String EEO_S_INTERACTION= "Object Interaction";
	public static final String EEO_S_METADATA	= "Object Metadata";
	
}
