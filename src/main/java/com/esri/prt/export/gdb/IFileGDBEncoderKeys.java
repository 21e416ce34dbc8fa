package com.esri.prt.export.gdb;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.filegdb.IShapeBuffer;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.prt.export.ILayerAwareEncoderKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Option keys of the file geodatabase (shape buffer) encoder and the values of the per-layer
 * options. Per-layer values are stored as labels, the toString() of the enums below, and the
 * layer table shows the same labels.
 */
public interface IFileGDBEncoderKeys extends ILayerAwareEncoderKeys {

	/**
	 * How features already in an existing feature class are treated.
	 */
	public static enum FeatureStrategy {
		/**
		 * The labels are what gets stored per layer, so changing one stops existing stored values
		 * from matching.
		 */
		REPLACE("Replace"),
		UPDATE("Update"),
		/**
		 * Writes geometry only; object attributes are not dispatched.
		 */
		UPDATE_GEOMETRY("Update Geometry");

		private final String label;

		private FeatureStrategy(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * @return the strategy with this label, or null if there is none
		 */
		public static FeatureStrategy getFromLabel(String label) {
			return fromLabel(values(), label);
		}

		public static AbstractRuleFileInfo.CGAAnnot createRangeAnnotation() {
			return rangeAnnotation(values());
		}
	}

	/**
	 * Geometry the start shapes of a layer are written as.
	 */
	public static enum FeatureShapeType {
		POLYGON("Polygon", IShapeBuffer.ShapeTypeE.shapePolygonZ),
		MULTIPATCH("Multipatch", IShapeBuffer.ShapeTypeE.shapeGeneralMultiPatch);

		private final String label;
		private final IShapeBuffer.ShapeTypeE shapeType;

		private FeatureShapeType(String label, IShapeBuffer.ShapeTypeE shapeType) {
			this.label = label;
			this.shapeType = shapeType;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * Z-aware types, since start shapes are 3D; FeatureClassWriter writes both.
		 */
		public IShapeBuffer.ShapeTypeE getShapeType() {
			return shapeType;
		}

		/**
		 * @return the shape type with this label, or null if there is none
		 */
		public static FeatureShapeType getFromLabel(String label) {
			return fromLabel(values(), label);
		}

		public static AbstractRuleFileInfo.CGAAnnot createRangeAnnotation() {
			return rangeAnnotation(values());
		}
	}

	/**
	 * Values of the encoder's featureGranularity option: one feature per start shape, or one per
	 * leaf shape of the generated model. The labels are the encoder's option values.
	 */
	public static enum FeatureGranularity {
		/**
		 * These labels must equal the encoder's option values exactly; they are passed through,
		 * not translated.
		 */
		PER_SHAPE("FEATURE_PER_SHAPE"),
		PER_LEAF_SHAPE("FEATURE_PER_LEAF_SHAPE");

		private final String label;

		private FeatureGranularity(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * @return the granularity with this label, or null for any other value such as the "Scene
		 *         Setting" item
		 */
		public static FeatureGranularity getFromLabel(String label) {
			return fromLabel(values(), label);
		}
	}

	/**
	 * An exact, case-sensitive match on toString(). Returns null for an unknown or null label.
	 */
	private static <E extends Enum<E>> E fromLabel(E[] values, String label) {
		for (E value : values) {
			if (value.toString().equals(label)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Builds the @Range annotation from the labels in declaration order, which is the order of the
	 * choices.
	 */
	private static AbstractRuleFileInfo.CGAAnnot rangeAnnotation(Enum<?>[] values) {
		AbstractRuleFileInfo.CGAAnnot annotation = new AbstractRuleFileInfo.CGAAnnot(Annotation.Enum.RANGE.label);
		List<AbstractRuleFileInfo.CGAAnnotArgument> arguments = new ArrayList<AbstractRuleFileInfo.CGAAnnotArgument>();
		for (Enum<?> value : values) {
			// The label is both the argument's value and its sval.
			AbstractRuleFileInfo.CGAAnnotArgument argument = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.STR, value.toString());
			argument.sval = value.toString();
			arguments.add(argument);
		}
		annotation.setArguments(arguments);
		return annotation;
	}
}
