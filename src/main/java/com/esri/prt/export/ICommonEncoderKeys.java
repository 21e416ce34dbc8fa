/*
 * Constants that name export encoder options, their allowed values, and the labels shown for them.
 * The AK_ keys are built by appending a name to the "/enc/" namespace, so each one is a path such
 * as "/enc/layerName". The CEO_ keys are bare option names, and their _V_ constants hold the
 * string values those options accept. The CEO_GN_ and EEO_ strings are display text for option
 * groups and for option labels with their descriptions.
 */
package com.esri.prt.export;

public interface ICommonEncoderKeys {

    /**
     * Root prefix for every AK_ key. It ends in a slash, so appending a name gives a path
     * directly.
     */
    public static final String AK_NS_ENCODER = "/enc/";

    /**
     * Resolves to "/enc/metaData/". Its trailing slash lets further names be appended beneath it.
     */
    public static final String AK_NS_METADATA = AK_NS_ENCODER + "metaData/";

    public static final String AK_S_LAYER_NAME = AK_NS_ENCODER + "layerName";

    public static final String AK_S_LAYER_UID = AK_NS_ENCODER + "layerUID";

    public static final String AK_B_POLYGON_OFFSET = AK_NS_ENCODER + "polygonOffset";

    /**
     * Nested path "/enc/materialModulation/opacity"; it shares its middle segment with the color
     * key below.
     */
    public static final String AK_F_MATERIAL_MODULATION_OPACITY = AK_NS_ENCODER + "materialModulation/opacity";

    public static final String AK_FA_MATERIAL_MODULATION_COLOR = AK_NS_ENCODER + "materialModulation/color";

    public static final String AK_S_OBJECTID = AK_NS_ENCODER + "objectID";

    // CE Options Groups
    public static final String CEO_GN_GENERAL = "General Settings";

    public static final String CEO_GN_GRANULARITY = "Granularity Settings";

    public static final String CEO_GN_GEOMETRY = "Geometry Settings";

    public static final String CEO_GN_MATERIAL = "Material Settings";

    public static final String CEO_GN_TEXTURE = "Texture Settings";

    public static final String CEO_GN_ADVANCED = "Advanced Settings";

    // CEO General

    public static final String CEO_S_APP_NAME = "applicationName";

    public static final String CEO_S_APP_VERSION = "applicationVersion";

    public static final String CEO_S_APP_STRING = "applicationString";

    public static final String CEO_S_APP_VENDOR = "applicationVendor";

    public static final String CEO_S_AUTHOR = "author";

    public static final String CEO_S_OUTPUT_PATH = "outputPath";

    public static final String CEO_S_TEMP_PATH = "tempPath";

    public static final String CEO_S_BASE_NAME = "baseName";

    public static final String CEO_B_ERROR_FALLBACK = "errorFallback";

    public static final String CEO_B_WRITE_EXPORT_LOG = "writeLog";

    public static final String CEO_B_CREATE_SHAPE_GROUPS = "createShapeGroups";

    public static final String CEO_E_FILE_GRANULARITY = "fileGranularity";

    /**
     * Accepted values of CEO_E_FILE_GRANULARITY. The INITIAL_SHAPE constant holds "START_SHAPE",
     * so compare by the string value rather than by the constant's name.
     */
    public static final String CEO_E_FILE_GRANULARITY_V_MEMORY_BUDGET = "MEMORY_BUDGET";

    public static final String CEO_E_FILE_GRANULARITY_V_INITIAL_SHAPE = "START_SHAPE";

    // CEO Granularity

    public static final String CEO_E_MESH_GRANULARITY = "meshGranularity";

    public static final String CEO_E_MESH_GRANULARITY_V_AS_GENERATED = "AS_GENERATED";

    public static final String CEO_E_MESH_GRANULARITY_V_PER_MATERIAL = "PER_MATERIAL";

    public static final String CEO_E_MESH_GRANULARITY_V_INSTANCED = "INSTANCED";

    public static final String CEO_I_MEMORY_BUDGET = "memoryBudget";

    // CEO Geometry

    public static final String CEO_E_LOCAL_OFFSET = "localOffset";

    public static final String CEO_E_LOCAL_OFFSET_V_NONE = "NONE";

    public static final String CEO_E_LOCAL_OFFSET_V_MODEL_CENTROID = "MODEL_CENTROID";

    /**
     * The _LOWEST constants hold strings ending in "_BOTTOM", not "_LOWEST".
     */
    public static final String CEO_E_LOCAL_OFFSET_V_MODEL_CENTROID_LOWEST = "MODEL_CENTROID_BOTTOM";

    public static final String CEO_E_LOCAL_OFFSET_V_SHAPE_CENTROID = "SHAPE_CENTROID";

    public static final String CEO_E_LOCAL_OFFSET_V_SHAPE_CENTROID_LOWEST = "SHAPE_CENTROID_BOTTOM";

    public static final String CEO_FA_GLOBAL_OFFSET = "globalOffset";

    // CEO Material

    public static final String CEO_F_GLOBAL_SCALING_FACTOR = "globalScalingFactor";

    public static final String CEO_B_COMPRESSION = "compression";

    public static final String CEO_B_INCLUDE_MATERIALS = "includeMaterials";

    public static final String CEO_B_COLLECT_TEXTURES = "collectTextures";

    public static final String CEO_B_CREATE_TEXTURE_ATLASES = "createTextureAtlases";

    public static final String CEO_I_MAX_ATLAS_DIM = "maxAtlasDim";

    public static final String CEO_B_ATLAS_ADD_WRAP_BORDER = "atlasAddWrapBorder";

    // CEO Texture / Vertex data

    public static final String CEO_E_VERTEX_INDEXING = "vertexIndexing";

    /**
     * The vertex and normals indexing options use the same strings "INDEXED" and "SEPARATED", so a
     * value alone does not show which option it came from.
     */
    public static final String CEO_E_VERTEX_INDEXING_V_INDEXED = "INDEXED";

    public static final String CEO_E_VERTEX_INDEXING_V_SEPARATED = "SEPARATED";

    public static final String CEO_E_NORMALS_INDEXING = "normalsIndexing";

    public static final String CEO_E_NORMALS_INDEXING_V_INDEXED = "INDEXED";

    public static final String CEO_E_NORMALS_INDEXING_V_SEPARATED = "SEPARATED";

    /**
     * No value constants are declared here for textureCoordinates or existingFiles.
     */
    public static final String CEO_E_TEXTURE_COORDINATES = "textureCoordinates";

    public static final String CEO_E_VERTEX_NORMALS = "vertexNormals";

    public static final String CEO_E_VERTEX_NORMALS_V_PASS = "PASS";

    /**
     * Holds "NONE", the same string as CEO_E_LOCAL_OFFSET_V_NONE, even though the constant name
     * says DELETE_NORMALS.
     */
    public static final String CEO_E_VERTEX_NORMALS_V_DELETE_NORMALS = "NONE";

    public static final String CEO_E_VERTEX_NORMALS_V_SET_MISSING_TO_FACE_NORMALS = "SET_MISSING";

    public static final String CEO_E_VERTEX_NORMALS_V_SET_ALL_TO_FACE_NORMALS = "SET_ALL";

    public static final String CEO_E_EXISTING_FILES = "existingFiles";

    public static final String CEO_F_VERTEX_PRECISION = "vertexPrecision";

    public static final String CEO_F_NORMAL_PRECISION = "normalPrecision";

    public static final String CEO_F_TEXCOORD_PRECISION = "texcoordPrecision";

    // CEO Geometry > Reindexing

    public static final String CEO_B_MERGE_VERTICES = "mergeVertices";

    public static final String CEO_B_MERGE_NORMALS = "mergeNormals";

    public static final String CEO_B_MERGE_TEXCOORDS = "mergeTexcoords";
    
    // CEO Geometry > Tesselation
    
    public static final String CEO_B_TRIANGULATE_MESHES = "triangulateMeshes";
    
    // CEO Geometry > Holes
    
    public static final String CEO_E_FACES_WITH_HOLES = "facesWithHoles";
    
    /**
     * "PASS" is also the value of CEO_E_VERTEX_NORMALS_V_PASS; the option key tells the two apart.
     */
    public static final String CEO_E_FACES_WITH_HOLES_V_PASS = "PASS";

    public static final String CEO_E_FACES_WITH_HOLES_V_TRIANGULATE_FACES_WITH_HOLES = "TRIANGULATE_FACES_WITH_HOLES";

    /**
     * The DELETE_HOLES constant holds "DISCARD_HOLES".
     */
    public static final String CEO_E_FACES_WITH_HOLES_V_DELETE_HOLES = "DISCARD_HOLES";

    public static final String CEO_E_FACES_WITH_HOLES_V_CONVERT_HOLES_TO_FACES = "CONVERT_HOLES_TO_FACES";

    // Export option labels and descriptions
    
    public static final String EEO_S_PATH = "Output Path";
    
    public static final String EEO_S_PATH_DESC = "Output directory for all exported files.";
    
    public static final String EEO_E_EXPORT_GEOMETRY = "Export Geometry";
    
    /**
     * Describes three export-geometry choices in prose; no value constants for them are declared
     * here.
     */
    public static final String EEO_E_EXPORT_GEOMETRY_DESC = "Choose what geometry is exported. 'Models with Shape Fallback' writes the Start Shape if the Model generation fails. 'Models' skips to the next export item if the Model generation fails. 'Shapes' always writes the Start Shape and disregards the Model generation.";

    public static final String EEO_E_TERRAIN_MODE = "Terrain Layers";
    
    public static final String EEO_E_TERRAIN_MODE_DESC = "Choose how terrain layers are exported.";
    
    public static final String EEO_B_TERRAIN_SIMPLIFY = "Simplify Terrain Meshes";
    
    public static final String EEO_B_TERRAIN_SIMPLIFY_DESC = "Perform geometry simplification on terrains.";
    
}
