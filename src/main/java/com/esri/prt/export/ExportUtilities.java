/*
 * Static helpers for encoder extensions, with no shared state. They read the active scene editor's
 * models folder and base name, falling back to a caller-supplied default when no editor is active.
 * They group derivables by the layer that contains them. They build the forced rule map that
 * getGenerateContext hands to a PRTModelExportGenerateContext, and they set the errorFallback
 * encoder option from the geometry choice.
 */
package com.esri.prt.export;

import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CETransientLayerSource;
import com.procedural.cga.CGAUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.ui.IEditorPart;

/**
 * generic utility for encoder implementations
 *
 */
public final class ExportUtilities {

	/**
	 * gets the models folder of the active editor or default if not available
	 *
	 * @param defaultFolder returned if there is no active editor
	 */
	public static String getCurrentModelFolder(final String defaultFolder) {
		final IEditorPart part = CGAUtilities.getActiveCEEditor(false);
		// Without an active editor, the folder is never looked up and the default is returned
		// unchanged.
		if (part != null) {
			return CEProjectFolders.getFSFolder(CEFolder.MODELS, part, false).getAbsolutePath();
		}
		
		return defaultFolder;
	}

	/**
	 * gets the models folder of the active editor or an empty string
	 *
	 */
	public static String getCurrentModelFolder() {
		// The empty string serves as the default, so callers get "" when no editor is active.
		return ExportUtilities.getCurrentModelFolder("");
	}

	public static String getCurrentSceneBaseName(final String defaultName) {
		final IEditorPart part = CGAUtilities.getActiveCEEditor(false);
		if (part != null) {
			// Uses the editor's resource file name with its extension stripped, not its full path.
			final String name = EditorUtilities.getResource(part).getName();
			return TextUtilities.stripFileExtension(name);
		}
		
		return defaultName;
	}
	
	/**
	 * The result is a HashMap, so the layer order is unspecified; within each list, derivables
	 * keep the collection's iteration order.
	 */
	public static Map<CELayer, List<IDerivable>> sortByLayer(final Collection<IDerivable> derivables) {
		Map<CELayer, List<IDerivable>> sorted = new HashMap<>();
		for (IDerivable der : derivables) {
			// Each container is cast to CELayer without a check, so a non-layer container throws
			// ClassCastException. Derivables with a null container are skipped.
			CELayer layer = (CELayer) der.getContainer();
			if (layer != null) {

				List<IDerivable> ders = sorted.get(layer);
				// The list for a layer is created on first sight of that layer, so layers with no
				// derivables never appear as keys.
				if (ders == null) {
					ders = new ArrayList<>();
					sorted.put(layer, ders);
				}
				ders.add(der);
			}
		}
		
		return sorted;
	}
	
	public static Map<IDerivable, String> getForcedCELibRules(final List<IDerivable> ders, final boolean identity) {
		final Map<IDerivable, String> libRules = new HashMap<>();
		for (IDerivable der : ders) {
			// With identity false the map is always empty. Otherwise, for three derivables of
			// which one is a CETransientLayerSource, two entries map to "IDENTITY".
			if (identity)
				// CETransientLayerSources do not need the IDENTITY rule.
				if (!(der instanceof CETransientLayerSource))
					libRules.put(der, "IDENTITY");
		}
		return libRules;
	}
	
	public static CEModelGenerateContext getGenerateContext(final CEModel model, final List<IDerivable> ders, final boolean identityRule) {
		return new PRTModelExportGenerateContext(model, ders, ExportUtilities.getForcedCELibRules(ders, identityRule));
	}
	
	public static void updateErrorFallbackOption(final EncoderOptions eo, final GeometryGeneralSettings ggs) {
		// The option is written in both branches, so a stale true from an earlier setting is
		// overwritten.
		if (ggs.exportGeometry.requiresErrorFallback())
			eo.put("errorFallback", Boolean.TRUE);
		else
			eo.put("errorFallback", Boolean.FALSE);
	}
}
