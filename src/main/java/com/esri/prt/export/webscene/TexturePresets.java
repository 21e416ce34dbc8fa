/*
 * Lists named texture presets, each with a display label and numbers for maximum dimension,
 * scaling, quality, compression and encoding mode. Constants override only the getters that differ
 * from the defaults declared after the constants. The static helpers build the per-layer range and
 * label annotations from the display labels. apply finds a preset by its label and copies its
 * values into one layer's column of a per-layer option map.
 */
package com.esri.prt.export.webscene;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.PRTAnnotations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.corebounce.util.ClassUtilities;

public enum TexturePresets {

	/**
	 * Unlike the 2048 default, maxDim here is 0; quality is 1 and the encoding reuses the source
	 * textures.
	 */
	ORIGINAL {

		@Override
		public String toString() {
			return "Original Textures";
		}

		@Override
		public double getQuality() {
			return 1;
		}

		@Override
		public int getMaxDim() {
			return 0;
		}
	},
	/**
	 * Only quality differs from the defaults: maxDim 2048, scaling 1.0 and compression 6 are kept.
	 */
	HIGH {

		@Override
		public String toString() {
			return "High Quality";
		}

		@Override
		public double getQuality() {
			return 0.75;
		}
	},
	MEDIUM {
		@Override
		public String toString() {
			return "Medium Quality";
		}

		@Override
		public double getQuality() {
			return 0.5;
		}
	},
	LOW {
		@Override
		public String toString() {
			return "Low Quality";
		}

		@Override
		public double getQuality() {
			return 0.25;
		}
	},
	/**
	 * Keeps the 2048 maxDim but halves both scaling and quality, so both fields are 0.5.
	 */
	HALFSIZE {
		@Override
		public String toString() {
			return "Half Sized";
		}

		@Override
		public double getQuality() {
			return 0.5;
		}

		@Override
		public double getScaling() {
			return 0.5;
		}
	},
	/**
	 * Overrides three of the four numeric getters: maxDim 256, quality 0.25 and scaling 0.5;
	 * compression stays 6.
	 */
	COMPACT {
		@Override
		public String toString() {
			return "Compact";
		}

		@Override
		public int getMaxDim() {
			return 256;
		}

		@Override
		public double getQuality() {
			return 0.25;
		}

		@Override
		public double getScaling() {
			return 0.5;
		}
	},
	/**
	 * Quality matches the default, but getEncoding maps this constant to SKIP.
	 */
	NO_TEXTURES {
		@Override
		public String toString() {
			return "No Textures";
		}

		@Override
		public double getQuality() {
			return 1.0;
		}
	};

	/**
	 * Defaults used by any constant that does not override the getter.
	 */
	public int getMaxDim() {
		return 2048;
	}

	public double getQuality() {
		return 1.0;
	}

	public int getCompression() {
		return 6;
	}

	public double getScaling() {
		return 1.0;
	}

	public static final String KEY = "textures";
	public static final String LABEL = "Textures";
	public static final Class<?> TYPE = ClassUtilities.CLS_String;

	public static AbstractRuleFileInfo.CGAAnnot createPerLayerLabelAnnotation() {
		return PRTAnnotations.createLabel(LABEL);
	}

	/**
	 * Builds a RANGE annotation with one string argument per constant, in declaration order, each
	 * carrying the display label; the first argument is "Original Textures" and the last is "No
	 * Textures".
	 */
	public static AbstractRuleFileInfo.CGAAnnot createPerLayerRangeAnnotation() {
		AbstractRuleFileInfo.CGAAnnot annotation = new AbstractRuleFileInfo.CGAAnnot(Annotation.Enum.RANGE.label);
		List<AbstractRuleFileInfo.CGAAnnotArgument> arguments = new ArrayList<AbstractRuleFileInfo.CGAAnnotArgument>();
		for (TexturePresets preset : values()) {
			AbstractRuleFileInfo.CGAAnnotArgument argument = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.STR, preset.toString());
			argument.sval = preset.toString();
			arguments.add(argument);
		}
		annotation.setArguments(arguments);
		return annotation;
	}

	/**
	 * Encoding is chosen by identity, not by the numeric settings, so a new preset gets REENCODE
	 * unless it is added here.
	 */
	public String getEncoding() {
		if (this == NO_TEXTURES) {
			return IWebSceneEncoderKeys.EO_EV_LAYER_TEXTURE_ENCODING_SKIP;
		} else if (this == ORIGINAL) {
			return IWebSceneEncoderKeys.EO_EV_LAYER_TEXTURE_ENCODING_TRY_TO_REUSE_SOURCE;
		} else {
			return IWebSceneEncoderKeys.EO_EV_LAYER_TEXTURE_ENCODING_REENCODE;
		}
	}

	/**
	 * The value must equal a preset's display label, not its constant name: "Compact" sets maxDim
	 * 256, scaling 0.5, quality 0.25 and encoding REENCODE for the given layer. A value that
	 * matches no label leaves preset null, so the first getter call throws NullPointerException.
	 * Compression is not written, and the map must contain all four keys used below.
	 */
	public static void apply(LinkedHashMap<String, LayerEncoderOption> layerOptions, int layer, String value) {
		TexturePresets preset = null;
		for (TexturePresets p : values())
			if (p.toString().equals(value)) {
				preset = p;
				break;
			}

		layerOptions.get(IWebSceneEncoderKeys.EO_IA_LAYER_TEXTURE_MAXDIM).setValue(layer, preset.getMaxDim());
		layerOptions.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_SCALING).setValue(layer, preset.getScaling());
		layerOptions.get(IWebSceneEncoderKeys.EO_FA_LAYER_TEXTURE_QUALITY).setValue(layer, preset.getQuality());
		layerOptions.get(IWebSceneEncoderKeys.EO_EA_LAYER_TEXTURE_ENCODING).setValue(layer, preset.getEncoding());
	}

	public static String getLabel() {
		return LABEL;
	}
}
