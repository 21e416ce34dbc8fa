// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.BitSet;

import org.corebounce.util.ArrayUtilities;

/**
 * The values of one per-layer option, one entry per export layer, in a typed array (boolean[],
 * int[], double[] or String[]). A layer with an override takes the scene setting when the values
 * are written to the encoder options.
 */
public class LayerEncoderOption extends EncoderOption {
	private final Class<?> valueType;
	private final Object values;
	private final BitSet overrides = new BitSet();

	public LayerEncoderOption(String key, Class<?> valueType, ISimpleAnnotated annotations, int layerCount) {
		super(key, null, annotations);
		this.valueType = valueType;
		values = Array.newInstance(primitive(valueType), layerCount);
		if (values instanceof String[])
			Arrays.fill((String[]) values, "");
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public Object getValue() {
		return values;
	}

	public Object getValue(int layer) {
		return Array.get(values, layer);
	}

	public void setValue(int layer, Object value) {
		Array.set(values, layer, coerce(value, valueType));
	}

	public boolean hasOverride(int layer) {
		return overrides.get(layer);
	}

	public void setOverride(int layer) {
		overrides.set(layer);
	}

	public void removeOverride(int layer) {
		overrides.clear(layer);
	}

	/**
	 * Puts a copy of the values under the key; layers with an override get the override value
	 * unless it is null.
	 */
	public void toEncoderOptions(EncoderOptions options, Object overrideValue) {
		Object array = ArrayUtilities.copy(values);
		if (overrideValue != null)
			for (int layer = overrides.nextSetBit(0); layer >= 0 && layer < Array.getLength(array); layer = overrides.nextSetBit(layer + 1))
				Array.set(array, layer, coerce(overrideValue, valueType));
		options.put(getKey(), array);
	}

	/** Takes the values back from an array of the same type and length under the key. */
	public void fromEncoderOptions(EncoderOptions options) {
		Object array = options.get(getKey());
		if (array != null && array.getClass() == values.getClass() && Array.getLength(array) == Array.getLength(values))
			System.arraycopy(array, 0, values, 0, Array.getLength(values));
	}
}
