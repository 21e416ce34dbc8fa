// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo.ContentType;
import com.esri.cgac.AbstractRuleFileInfo.CGAAnnot;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The encoder registry. The encoders are declared as data in the table below: per encoder its id,
 * name, description, content type and file extensions, then one opt(...) per option.
 */
public final class CEClient {

	public enum Status {
		STATUS_OK, STATUS_NOT_ALL_IS_GENERATED
	}

	public enum CGAErrorLevel {
		CGAERROR, CGAWARNING, CGAINFO
	}

	/** Option groups in display order. */
	private static final String[] GROUPS = { "General Settings", "Granularity Settings", "Geometry Settings", "Material Settings", "Texture Settings",
			"Advanced Settings" };
	private static final String GEN = GROUPS[0], GRAN = GROUPS[1], GEOM = GROUPS[2], MAT = GROUPS[3];
	private static final String HIDDEN = Annotation.Enum.HIDDEN.label;

	private static final Map<String, EncoderInfo> ENCODERS = new LinkedHashMap<String, EncoderInfo>();

	static {
		add("com.esri.prt.codecs.ColladaEncoder", "Collada", "Exports models to Collada (.dae) files.", ContentType.CT_GEOMETRY, new String[] { "dae" },
				opt(GEN, "baseName", "File Name", 1, "models"),
				opt(GEN, "existingFiles", "Existing Files", 2, "OVERWRITE", "OVERWRITE", "SKIP"),
				opt(GEN, "errorFallback", "Error Fallback", 3, true, HIDDEN),
				opt(GEN, "writeLog", "Write Log", 4, true, HIDDEN),
				opt(GRAN, "fileGranularity", "File Granularity", 1, "MEMORY_BUDGET", "START_SHAPE", "MEMORY_BUDGET"),
				opt(GRAN, "meshGranularity", "Mesh Granularity", 2, "AS_GENERATED", "AS_GENERATED", "PER_MATERIAL", "INSTANCED"),
				opt(GRAN, "memoryBudget", "Memory Budget [MB]", 3, 100),
				opt(GEOM, "vertexIndexing", "Vertex Indexing", 1, "INDEXED", "INDEXED", "SEPARATED"),
				opt(GEOM, "vertexNormals", "Vertex Normals", 2, "PASS", "PASS", "NONE", "SET_MISSING", "SET_ALL"),
				opt(GEOM, "textureCoordinates", "Texture Coordinates", 3, "ALL", "ALL", "NONE"),
				opt(GEOM, "triangulateMeshes", "Triangulate Meshes", 4, false),
				opt(GEOM, "facesWithHoles", "Faces with Holes", 5, "PASS", "PASS", "TRIANGULATE_FACES_WITH_HOLES", "DISCARD_HOLES", "CONVERT_HOLES_TO_FACES"),
				opt(GEOM, "localOffset", "Local Offset", 6, "NONE", "NONE", "MODEL_CENTROID", "MODEL_CENTROID_BOTTOM", "SHAPE_CENTROID", "SHAPE_CENTROID_BOTTOM"),
				opt(GEOM, "globalOffset", "Global Offset", 7, new double[3]),
				opt(GEOM, "mergeVertices", "Merge Vertices", 8, true),
				opt(GEOM, "vertexPrecision", "Vertex Precision", 9, 0.0001),
				opt(GEOM, "mergeNormals", "Merge Normals", 10, true),
				opt(GEOM, "normalPrecision", "Normal Precision", 11, 0.001),
				opt(GEOM, "mergeTexcoords", "Merge Texture Coordinates", 12, true),
				opt(GEOM, "texcoordPrecision", "Texture Coordinate Precision", 13, 0.001),
				opt(MAT, "includeMaterials", "Include Materials", 1, true),
				opt(MAT, "collectTextures", "Collect Textures", 2, true),
				opt(MAT, "createTextureAtlases", "Create Texture Atlases", 3, false),
				opt(MAT, "maxAtlasDim", "Max. Atlas Dimension", 4, 2048),
				opt(MAT, "atlasAddWrapBorder", "Atlas Wrap Border", 5, true));
	}

	private CEClient() {
	}

	private static void add(String id, String name, String description, ContentType contentType, String[] fileExtensions, EncoderOption... options) {
		ENCODERS.put(id, new EncoderInfo(id, name, description, contentType, fileExtensions, options));
	}

	/**
	 * One option: group, key, label, order and default (Boolean, Integer, Double, String or
	 * double[]); extra strings starting with '@' are marker annotations (@Hidden, @PerLayer), the
	 * others the items of an enum option. Per-layer options give the default of one layer.
	 */
	private static EncoderOption opt(String group, String key, String label, double order, Object defaultValue, String... extra) {
		List<CGAAnnot> annotations = new ArrayList<CGAAnnot>();
		annotations.add(PRTAnnotations.createLabel(label));
		annotations.add(PRTAnnotations.create(Annotation.Enum.ORDER.label, CGAType.FLOAT, Double.toString(order)));
		List<String> items = new ArrayList<String>();
		for (String e : extra) {
			if (e.startsWith("@"))
				annotations.add(PRTAnnotations.create(e, CGAType.STR));
			else
				items.add(e);
		}
		if (!items.isEmpty())
			annotations.add(PRTAnnotations.create(Annotation.Enum.RANGE.label, CGAType.STR, items.toArray(new String[0])));
		String groupOrder = String.format(Locale.ROOT, "%09d", Arrays.asList(GROUPS).indexOf(group) * 10000);
		return new EncoderOption(new String[] { group }, groupOrder, key, defaultValue, new EncoderOptionAnnotation(key, annotations));
	}

	/** The encoder with the id, or null if there is none. */
	public static EncoderInfo getEncoderInfo(String id) {
		return id == null ? null : ENCODERS.get(id);
	}

	public static Collection<EncoderInfo> getEncoderInfos() {
		return Collections.unmodifiableCollection(ENCODERS.values());
	}

	/**
	 * Brings the options in line with the encoder's declaration: every declared key gets a value
	 * of its type (missing or unusable values and unknown enum items become the default),
	 * per-layer options become arrays with one entry per layer (the layer count is the longest
	 * per-layer array present), and "&lt;key&gt;_state" entries are kept as state names or
	 * dropped when they name no state. Other keys are left as they are.
	 */
	public static void validate(EncoderOptions options) throws CEClientException {
		EncoderInfo info = options.getEncoderInfo();
		int layerCount = 0;
		for (EncoderOption option : info.getOptions()) {
			Object value = options.get(option.getKey());
			if (option.isPerLayer() && value != null && value.getClass().isArray())
				layerCount = Math.max(layerCount, Array.getLength(value));
		}
		for (EncoderOption option : info.getOptions()) {
			Object value = options.get(option.getKey());
			options.put(option.getKey(), option.isPerLayer() ? option.validateLayers(value, layerCount) : option.validate(value));
		}
		for (Iterator<Map.Entry<String, Object>> it = options.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			if (!EncoderOptions.isStateKey(entry.getKey()))
				continue;
			try {
				entry.setValue(EncoderOptions.OptionState.valueOf(String.valueOf(entry.getValue()).trim().toUpperCase(Locale.ROOT)).name());
			} catch (IllegalArgumentException e) {
				it.remove();
			}
		}
	}

	/** Compares option values, arrays by content. */
	public static boolean optionEquals(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}
}
