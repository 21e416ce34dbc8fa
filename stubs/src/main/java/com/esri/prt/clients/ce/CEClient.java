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
 * The encoder registry. The encoders are declared as data in the table below: per encoder its id
 * (com.esri.prt.codecs.&lt;name&gt;), name, description, content type and file extensions, then its
 * options (opt(...) or the shared blocks below).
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
	private static final String GEN = GROUPS[0], GRAN = GROUPS[1], GEOM = GROUPS[2], MAT = GROUPS[3], TEX = GROUPS[4], ADV = GROUPS[5];
	private static final String HIDDEN = Annotation.Enum.HIDDEN.label, PER_LAYER = Annotation.Enum.PER_LAYER.label;
	private static final ContentType GEOMETRY = ContentType.CT_GEOMETRY;

	private static final Map<String, EncoderInfo> ENCODERS = new LinkedHashMap<String, EncoderInfo>();

	static {
		add("OBJEncoder", "Wavefront OBJ", "Exports models to Wavefront OBJ (.obj) files.", GEOMETRY, exts("obj"), file(),
				opt(GEN, "existingFiles", "Existing Files", 2, "OVERWRITE", "OVERWRITE", "SKIP"), fileGranularity(), globalOffset(1), localOffset(2),
				opt(GEOM, "triangulateMeshes", "Triangulate Meshes", 3, false), opt(MAT, "includeMaterials", "Include Materials", 1, true));
		add("MaterialEncoder", "Material Library", "Exports the materials of the models to a material library (.mtl).", ContentType.CT_MATERIAL,
				exts("mtl"), opt(GEN, "baseName", "File Name", 1, "materials"), opt(GEN, "errorFallback", "Error Fallback", 3, true, HIDDEN),
				opt(GEN, "writeLog", "Write Log", 9, true),
				opt(MAT, "collectTextures", "Collect Textures", 1, true));
		add("ColladaEncoder", "Collada", "Exports models to Collada (.dae) files.", GEOMETRY, exts("dae"), file(),
				opt(GEN, "existingFiles", "Existing Files", 2, "OVERWRITE", "OVERWRITE", "SKIP"), fileGranularity(),
				opt(GRAN, "createShapeGroups", "Create Shape Groups", 2, false), meshGranularity(3),
				opt(GRAN, "memoryBudget", "Memory Budget [MB]", 4, 100),
				opt(GEOM, "vertexIndexing", "Vertex Indexing", 1, "INDEXED", "INDEXED", "SEPARATED"),
				opt(GEOM, "vertexNormals", "Vertex Normals", 2, "PASS", "PASS", "NONE", "SET_MISSING", "SET_ALL"),
				opt(GEOM, "textureCoordinates", "Texture Coordinates", 3, "ALL", "ALL", "NONE"),
				opt(GEOM, "triangulateMeshes", "Triangulate Meshes", 4, false),
				opt(GEOM, "facesWithHoles", "Faces with Holes", 5, "PASS", "PASS", "TRIANGULATE_FACES_WITH_HOLES", "DISCARD_HOLES", "CONVERT_HOLES_TO_FACES"),
				localOffset(6), globalOffset(7), opt(GEOM, "mergeVertices", "Merge Vertices", 8, true),
				opt(GEOM, "vertexPrecision", "Vertex Precision", 9, 0.0001), opt(GEOM, "mergeNormals", "Merge Normals", 10, true),
				opt(GEOM, "normalPrecision", "Normal Precision", 11, 0.001), opt(GEOM, "mergeTexcoords", "Merge Texture Coordinates", 12, true),
				opt(GEOM, "texcoordPrecision", "Texture Coordinate Precision", 13, 0.001), opt(MAT, "includeMaterials", "Include Materials", 1, true),
				opt(MAT, "collectTextures", "Collect Textures", 2, true), opt(MAT, "createTextureAtlases", "Create Texture Atlases", 3, false),
				opt(MAT, "maxAtlasDim", "Max. Atlas Dimension", 4, 2048), opt(MAT, "atlasAddWrapBorder", "Atlas Wrap Border", 5, true));
		add("FBXEncoder", "Autodesk FBX", "Exports models to Autodesk FBX (.fbx) files.", GEOMETRY, exts("fbx"), file(),
				opt(GEN, "outputPath", "Output Folder", 5, ""), opt(GEN, "tempPath", "Temporary Folder", 6, ""),
				opt(GRAN, "createShapeGroups", "Create Shape Groups", 1, false), meshGranularity(2),
				opt(GEOM, "normalsIndexing", "Normals Indexing", 1, "INDEXED", "INDEXED", "SEPARATED"), globalOffset(2),
				opt(MAT, "includeMaterials", "Include Materials", 1, true), opt(MAT, "embedTextures", "Embed Textures", 2, true));
		add("DWGEncoder", "Autodesk DWG", "Exports models to AutoCAD drawing (.dwg) files.", GEOMETRY, exts("dwg"), file(), globalOffset(1),
				opt(MAT, "includeMaterials", "Include Materials", 1, true), opt(MAT, "flipV", "Flip V Texture Coordinates", 2, true));
		add("AlembicEncoder", "Alembic", "Exports models to an Alembic (.abc) file.", GEOMETRY, exts("abc"), file(), globalOffset(1),
				opt(GEOM, "triangulateMeshes", "Triangulate Meshes", 2, false));
		add("GLTFEncoder", "glTF", "Exports models to glTF (.gltf, .glb) files.", GEOMETRY, exts("gltf", "glb"), file(), meshGranularity(1),
				globalOffset(1), opt(MAT, "includeMaterials", "Include Materials", 1, true));
		add("VOBEncoder", "Vue VOB", "Exports models to Vue object (.vob) files.", GEOMETRY, exts("vob"), file(),
				opt(GEN, "outputPath", "Output Folder", 5, "", HIDDEN), globalOffset(1), opt(MAT, "includeMaterials", "Include Materials", 1, true));
		add("I3SEncoder", "Scene Layer Package", "Exports models to a scene layer package (.slpk).", GEOMETRY, exts("slpk"), file(),
				opt(GEN, "outputPath", "Output Folder", 5, "", HIDDEN), opt(GEN, "sceneWkid", "Scene WKID", 6, "", HIDDEN),
				opt(GEN, "sceneAuth", "Scene Authority", 7, "", HIDDEN), opt(GEN, "ignoreLayers", "Ignore Layers", 8, false),
				opt(ADV, "maxDepth", "Maximum Tree Depth", 1, 2), opt(GEN, "layerUID", "Layer UID", 20, "", PER_LAYER),
				opt(GEN, "layerName", "Layer Name", 21, "", PER_LAYER),
				opt(GEN, "layerFeatureGranularity", "Feature Granularity", 22, "FEATURE_PER_SHAPE", PER_LAYER, "FEATURE_PER_SHAPE", "FEATURE_PER_LEAF_SHAPE"),
				opt(GEN, "layerBackfaceCulling", "Backface Culling", 23, false, PER_LAYER));
		add("WebSceneEncoder", "Web Scene", "Exports models to a web scene (.3ws).", GEOMETRY, exts("3ws"), file(),
				opt(GEN, "wkid", "WKID", 5, 0), opt(GEN, "injectJSON", "Injected JSON", 6, new String[0], HIDDEN),
				opt(GEN, "initialCameraName", "Initial Camera", 7, "", HIDDEN),
				opt(GEN, "objectInteraction", "Object Interaction", 8, "PICKABLE", "PICKABLE", "LOCKED"),
				opt(GEN, "objectMetadata", "Object Metadata", 9, "ALL", "NONE", "ATTRIBUTES", "REPORTS", "ALL"),
				opt(TEX, "textureEnable", "Enable Textures", 1, true), opt(TEX, "textureMaxDimension", "Max. Texture Dimension", 2, 2048),
				opt(TEX, "textureScalingFactor", "Texture Scaling Factor", 3, 1.0), opt(TEX, "textureQuality", "Texture Quality", 4, 1.0),
				opt(TEX, "textureCompression", "Texture Compression", 5, 6), opt(GEN, "layerUID", "Layer UID", 20, "", PER_LAYER),
				opt(GEN, "layerName", "Name", 21, "", PER_LAYER), opt(GEN, "layerEnabled", "Enabled", 22, true, PER_LAYER),
				opt(GEN, "layerGroup", "Group", 23, "", PER_LAYER),
				opt(GEN, "layerState", "State", 24, "VISIBLE", PER_LAYER, "BACKDROP", "HIDDEN", "VISIBLE"),
				opt(GEN, "layerInteraction", "Interaction", 25, "PICKABLE", PER_LAYER, "PICKABLE", "LOCKED"),
				opt(GEN, "layerMetadata", "Metadata", 26, "ALL", PER_LAYER, "NONE", "ATTRIBUTES", "REPORTS", "ALL"),
				opt(TEX, "layerTextureEncoding", "Texture Encoding", 20, "REENCODE", PER_LAYER, "SKIP", "TRY_TO_REUSE_SOURCE", "REENCODE"),
				opt(TEX, "layerTextureQuality", "Texture Quality", 21, 1.0, PER_LAYER),
				opt(TEX, "layerTextureCompression", "Texture Compression", 22, 6, PER_LAYER),
				opt(TEX, "layerTextureScaling", "Texture Scaling", 23, 1.0, PER_LAYER),
				opt(TEX, "layerTextureMaxDimension", "Texture Max. Dimension", 24, 2048, PER_LAYER));
		add("ShapeBufferEncoder", "File Geodatabase", "Exports shapes and models to an Esri file geodatabase.", GEOMETRY, exts("shapebuffer"),
				opt(GEN, "errorFallback", "Error Fallback", 3, true, HIDDEN), opt(GEN, "writeLog", "Write Log", 9, true),
				opt(GEOM, "globalScalingFactor", "Global Scaling Factor", 1, 1.0, HIDDEN), opt(GEOM, "triangulateMeshes", "Triangulate Meshes", 2, false),
				opt(GEN, "layerUID", "Layer UID", 20, "", PER_LAYER), opt(GEN, "generateModels", "Generate Models", 21, true, PER_LAYER),
				opt(GEN, "encodeInitialShapes", "Encode Initial Shapes", 22, "shapeNull", PER_LAYER),
				opt(GEN, "featureGranularity", "Feature Granularity", 23, "FEATURE_PER_SHAPE", PER_LAYER, "FEATURE_PER_SHAPE", "FEATURE_PER_LEAF_SHAPE"));
	}

	private CEClient() {
	}

	/** Declares com.esri.prt.codecs.&lt;name&gt;; options are EncoderOptions or arrays of them. */
	private static void add(String name, String label, String description, ContentType contentType, String[] fileExtensions, Object... options) {
		List<EncoderOption> list = new ArrayList<EncoderOption>();
		for (Object o : options)
			list.addAll(o instanceof EncoderOption[] ? Arrays.asList((EncoderOption[]) o) : Collections.singletonList((EncoderOption) o));
		String id = "com.esri.prt.codecs." + name;
		ENCODERS.put(id, new EncoderInfo(id, label, description, contentType, fileExtensions, list.toArray(new EncoderOption[0])));
	}

	private static String[] exts(String... extensions) {
		return extensions;
	}

	/** The options of every file encoder: file name, error fallback (set from "Export Geometry") and log. */
	private static EncoderOption[] file() {
		return new EncoderOption[] { opt(GEN, "baseName", "File Name", 1, "models"), opt(GEN, "errorFallback", "Error Fallback", 3, true, HIDDEN),
				opt(GEN, "writeLog", "Write Log", 9, true) };
	}

	private static EncoderOption fileGranularity() {
		return opt(GRAN, "fileGranularity", "File Granularity", 1, "MEMORY_BUDGET", "START_SHAPE", "MEMORY_BUDGET");
	}

	private static EncoderOption meshGranularity(double order) {
		return opt(GRAN, "meshGranularity", "Mesh Granularity", order, "AS_GENERATED", "AS_GENERATED", "PER_MATERIAL", "INSTANCED");
	}

	private static EncoderOption globalOffset(double order) {
		return opt(GEOM, "globalOffset", "Global Offset", order, new double[3]);
	}

	private static EncoderOption localOffset(double order) {
		return opt(GEOM, "localOffset", "Local Offset", order, "NONE", "NONE", "MODEL_CENTROID", "MODEL_CENTROID_BOTTOM", "SHAPE_CENTROID",
				"SHAPE_CENTROID_BOTTOM");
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
