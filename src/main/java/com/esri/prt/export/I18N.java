/*
 * Message keys whose constant names are looked up in a resource bundle loaded once, when the class
 * is initialized, for the default locale. Bundle names are mapped under OSGI-INF/l10n/. value()
 * returns the raw text and value(params) formats it with MessageFormat. When the bundle failed to
 * load or lacks the key, both return I18Ncaf.flagText of the constant name, so a missing
 * translation still yields visible text.
 */
package com.esri.prt.export;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	INVALID_OUTPUT_PATH_generalSettings_outputPath,
	PYTHON_SCRIPT_DOES_NOT_EXIST_script,
	SCRIPT,
	MUST_BE_SPECIFIED,
	RUNNING_script_INITEXPORT,
	RUNNING_script_FINISHEXPORT,
	FILENAME_MUST_END_WITH_EXT,
	FILENAME_IS_NOT_VALID,
	PARENT_DIRECTORY_DOES_NOT_EXIST,
	RENAMED_ATTRIBUTE_tempKey_TO_key_BECAUSE_OF_A_NAME_CLASH_OR_LENGTH_LIMIT_HIT_THE_ALIAS_IS_LEFT_UNCHANGED,
	ICommonEncoderKeys_EEO_S_PATH_MUST_NOT_BE_EMPTY,
	EEO_S_GDB_NAME_MUST_NOT_BE_EMPTY,
	THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK,
	ERROR_WHILE_TRYING_TO_READ_EXISTING_GEODATABASE_e_getMessage,
	THE_TARGET_PATH_IS_NOT_WRITEABLE,
	THE_EXISTING_DATASET_targetPath_IS_NOT_A_FEATURE_CLASS_AND_CAN_ONLY_BE_REPLACED_NOT_UPDATED,
	NEED_AT_LEAST_ONE_ENABLED_LAYER_FEATURE_CLASS,
	WRITING_ARCGIS_WORKSPACE_XML,
	WRITING_EXPORT_LOG,
	FLUSHING_DATABASE,
	
	HIGH_QUALITY,
	MEDIUM_QUALITY,
	
	MODELS_WITH_SHAPE_FALLBACK,
	MODELS,
	SHAPES,
	
	CITYENGINE_DEFAULTS,
	ARCGIS_EARTH_COMPATIBILITY,
	GOOGLE_EARTH_COMPATIBILITY,
	
	NO_CORRECTION,
	CORRECT_BY_180_DEG,
	
	CLAMPTOGROUND_FOLLOWING_THE_TERRAIN_IGNORES_ALTITUDE_VALUES,
	ABSOLUTE_ABOVE_SEA_LEVEL_REQUIRES_PRECISE_TERRAINS,
	CLAMP_TO_GROUND_FOLLOWING_THE_TERRAIN_IGNORES_ALTITUDE_VALUES,
	
	EXACT_SPATIAL_REFERENCES_PER_MODEL,
	OPTIMIZED_MODEL_PLACEMENT,
	HEADING_CORRECTION,
	CORRECT_HEADING_I_E_NEEDED_FOR_GOOGLE_EARTH_COMPATIBILITY,
	ALTITUDE_MODE,
	TELLS_APPLICATIONS_HOW_TO_READ_THE_ALTITUDE_VALUES_IN_THE_KML_FILE,
	
	COMPRESSION,
	COMPRESS_EXPORTED_FILES,
	WRITE_LOG,
	WRITE_A_LOG_WITH_INFORMATION_ABOUT_THIS_EXPORT,
	
	SKETCHUP_COMPATIBILITY,
	AUTODESK_TRUEVIEW_COMPATIBILITY,
	AUTODESK_AUTOCAD_COMPATIBILITY,
	ARCGIS_COMPATIBILITY,
	AUTODESK_3DS_MAX_COMPATIBILITY;
		
	/**
	 * Null when loading failed, which sends every lookup to the flagged fallback.
	 */
	private final static ResourceBundle RESOURCE_BUNDLE = getBundle();

	static ResourceBundle getBundle() {
		try {
			// Bundle names are rewritten to a path under OSGI-INF/l10n/, for example "I18N_de"
			// becomes "OSGI-INF/l10n/I18N_de".
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					String name = super.toBundleName(baseName, locale);
					return "OSGI-INF/l10n/" + name;
				}
			});
		} catch (Throwable t) {
			// Catching everything keeps a missing bundle from breaking class initialization of the
			// enum; the error only reaches standard error.
			t.printStackTrace();
			return null;
		}
	}
	

	/**
	 * gets the value as non-formated text
	 */
	public String value() {
		// The key is the constant's name, for example SCRIPT looks up "SCRIPT", so renaming a
		// constant needs a matching bundle entry.
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			return RESOURCE_BUNDLE.getString(this.toString());
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}
	
	/**
	 * gets the value as formated text using the given parameter objects.<br>
	 * all objects (should be limited to null, Object.toString() values, decimal or date) are replaced in the text
	 * in the order as denoted by index ({i}).
	 * @param params
	 */
	public String value(final Object ... params) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			// Placeholders are filled by index, so for
			// INVALID_OUTPUT_PATH_generalSettings_outputPath, {0} becomes the first argument. In
			// MessageFormat a single quote starts quoted text, so a literal apostrophe in the
			// bundle must be doubled.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), params);
		} else {
			// The parameters are dropped here; only the flagged key name is returned.
			return I18Ncaf.flagText(this.toString());
		}
	}

}
