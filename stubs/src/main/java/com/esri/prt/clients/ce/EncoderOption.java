// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;

import org.corebounce.caf.Flags;
import org.corebounce.util.ArrayUtilities;

/**
 * One encoder option: key, default value, annotations (@Label, @Order, @Hidden, @PerLayer, @Range)
 * and group path. Enum options (a @Range of strings) store the range items; the range values are
 * what the UI shows (here the same strings).
 */
public class EncoderOption {
	final String key;
	final Object defaultValue;
	final ISimpleAnnotated annotations;
	private final String[] groupPath;
	private final String groupOrder;
	private final Annotation.EnumRange enumRange;
	private final Flags flags;

	public EncoderOption(String key, Object defaultValue, ISimpleAnnotated annotations) {
		this(new String[0], "", key, defaultValue, annotations);
	}

	EncoderOption(String[] groupPath, String groupOrder, String key, Object defaultValue, ISimpleAnnotated annotations) {
		this.groupPath = groupPath;
		this.groupOrder = groupOrder;
		this.key = key;
		this.defaultValue = defaultValue;
		this.annotations = annotations;
		enumRange = createEnumRange(annotations == null ? null : annotations.getAnnotation(Annotation.Enum.RANGE.label));
		flags = new Flags(new Flags.Flag[0]);
		if (enumRange != null) {
			String[] list = new String[enumRange.values.length];
			for (int i = 0; i < list.length; i++)
				list[i] = enumRange.values[i].toString();
			flags.set(Flags.Flag.FIXED_LIST, list);
		}
		if (Annotation.has(annotations, Annotation.Enum.HIDDEN.label))
			flags.set(Flags.Flag.HIDDEN);
	}

	private static Annotation.EnumRange createEnumRange(Annotation range) {
		if (range == null || range.getParams().isEmpty())
			return null;
		List<? extends ITypedNode> params = range.getParams();
		String[] items = new String[params.size()];
		for (int i = 0; i < items.length; i++) {
			if (params.get(i).getType() != ITypedNode.CGAType.STR)
				return null;
			items[i] = params.get(i).evalStr();
		}
		return new Annotation.EnumRange(items, items.clone());
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		Annotation label = annotations == null ? null : annotations.getAnnotation(Annotation.Enum.LABEL.label);
		return label != null && !label.getParams().isEmpty() ? label.getParam(0).evalStr() : key;
	}

	public String getOrderString() {
		Annotation order = annotations == null ? null : annotations.getAnnotation(Annotation.Enum.ORDER.label);
		if (order == null || order.getParams().isEmpty())
			return "";
		return String.format(Locale.ROOT, "%09.3f", Double.parseDouble(order.getParam(0).evalStr()));
	}

	public String[] getGroupPath() {
		return groupPath;
	}

	public String getGroupOrderString() {
		return groupOrder;
	}

	public Flags getFlags() {
		return flags;
	}

	boolean isPerLayer() {
		return Annotation.has(annotations, Annotation.Enum.PER_LAYER.label);
	}

	public boolean hasEnumRange() {
		return enumRange != null;
	}

	public Annotation.EnumRange getEnumRange() {
		return enumRange;
	}

	public Object[] getEnumRangeValues() {
		return enumRange == null ? new Object[0] : enumRange.values;
	}

	/** The stored enum item for an item or a shown value, or null if the range has neither. */
	public String getEnumKey(String value) {
		if (enumRange != null)
			for (int i = 0; i < enumRange.items.length; i++)
				if (enumRange.items[i].equals(value) || enumRange.values[i].toString().equals(value))
					return enumRange.items[i];
		return null;
	}

	/** The shown value for a stored enum item; other values are returned as they are. */
	public String tryGetEnumValue(String item) {
		if (enumRange != null)
			for (int i = 0; i < enumRange.items.length; i++)
				if (enumRange.items[i].equals(item))
					return enumRange.values[i].toString();
		return item;
	}

	/** The value converted to this option's type; unknown enum items and bad values give the default. */
	Object validate(Object value) {
		if (value == null)
			return ArrayUtilities.copy(defaultValue);
		try {
			Object result = coerce(value, defaultValue.getClass());
			if (enumRange != null)
				result = getEnumKey(result.toString());
			return result != null ? result : ArrayUtilities.copy(defaultValue);
		} catch (RuntimeException e) {
			return ArrayUtilities.copy(defaultValue);
		}
	}

	/** A per-layer array of the given length: existing entries validated, missing ones the default. */
	Object validateLayers(Object value, int layerCount) {
		Object result = Array.newInstance(primitive(defaultValue.getClass()), layerCount);
		int existing = value != null && value.getClass().isArray() ? Array.getLength(value) : 0;
		for (int i = 0; i < layerCount; i++)
			Array.set(result, i, validate(i < existing ? Array.get(value, i) : null));
		return result;
	}

	static Class<?> primitive(Class<?> type) {
		if (type == Boolean.class)
			return boolean.class;
		if (type == Double.class)
			return double.class;
		if (type == Integer.class)
			return int.class;
		return type;
	}

	static Object coerce(Object value, Class<?> type) {
		Class<?> t = primitive(type);
		if (t == boolean.class) {
			if (value instanceof Boolean)
				return value;
			String s = value.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return Boolean.valueOf(s);
		} else if (t == double.class)
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		else if (t == int.class)
			return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString().trim());
		else if (t == String.class)
			return value.toString();
		else if (t.isInstance(value))
			return value;
		throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getSimpleName());
	}

	@Override
	public String toString() {
		return key + '=' + defaultValue;
	}
}
