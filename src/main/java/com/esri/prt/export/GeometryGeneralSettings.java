/*
 * Extends the basic general settings with an adaptable "Export Geometry" choice. Its enum supplies
 * two predicates that ExportUtilities and the file-based extension read: SHAPE_GEOMETRY forces the
 * IDENTITY rule on derivables, and MODEL_GEOMETRY_FALLBACK turns on the errorFallback option.
 */
package com.esri.prt.export;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.I18Ncaf;

public class GeometryGeneralSettings extends BasicGeneralSettings {

	/**
	 * This enum is used by the export geometry drop down box.
	 */
	public static enum ExportedGeometry {
		MODEL_GEOMETRY_FALLBACK(I18N.MODELS_WITH_SHAPE_FALLBACK),
		MODEL_GEOMETRY(I18N.MODELS),
		SHAPE_GEOMETRY(I18N.SHAPES);

		private String label;
		private String llabel; // localized label
		/**
		 * Two labels are kept: the one from I18Ncaf is returned by toString and shows in the
		 * drop-down, while the one from I18N.value is returned by toLocalizedString.
		 */
		private ExportedGeometry(I18N key) {
			this.llabel = key.value();
			this.label = I18Ncaf.value(key);
		}

		@Override
		public String toString() {
			return label;
		}
		
		public String toLocalizedString() {
			return llabel;
		}
		
		public boolean requiresIdentityRule() {
			if (this == SHAPE_GEOMETRY) return true;
			return false;
		}
		
		public boolean requiresErrorFallback() {
			if (this == MODEL_GEOMETRY_FALLBACK) return true;
			return false;
		}
		
	}
	
	/**
	 * The default MODEL_GEOMETRY_FALLBACK makes errorFallback true and requires no identity rule
	 * until the user changes it.
	 */
	@AdaptableField(name="Export Geometry", prefix = "010150000",
			tooltip="Choose what geometry is exported. 'Models with Shape Fallback' writes the Start Shape if " +
					"the Model generation fails. 'Models' skips to the next export item if the Model generation fails. " +
					"'Shapes' always writes the Start Shape and disregards the Model generation.")
	public ExportedGeometry exportGeometry = ExportedGeometry.MODEL_GEOMETRY_FALLBACK;
	
	/**
	 * Protected, so only subclasses supply the group name and its order string.
	 */
	protected GeometryGeneralSettings(String group, String groupOrder) {
		super(group, groupOrder);
	}
	
}
