// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.util.ArrayUtilities;

/**
 * Option values of one encoder by key. Per-layer options hold arrays with one entry per layer, and
 * "&lt;key&gt;_state" entries hold the state of option &lt;key&gt; (ENABLED, DISABLED or HIDDEN).
 */
public class EncoderOptions extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	private static final String STATE_SUFFIX = "_state";

	public enum OptionState {
		ENABLED, DISABLED, HIDDEN
	}

	private final EncoderInfo encoderInfo;

	public EncoderOptions(EncoderInfo encoderInfo) {
		this.encoderInfo = encoderInfo;
	}

	public EncoderOptions(EncoderInfo encoderInfo, int initialCapacity) {
		super(initialCapacity);
		this.encoderInfo = encoderInfo;
	}

	public EncoderInfo getEncoderInfo() {
		return encoderInfo;
	}

	/** A copy whose arrays are copied too, so later changes to either side stay apart. */
	public EncoderOptions copy() {
		EncoderOptions copy = new EncoderOptions(encoderInfo, size());
		for (Map.Entry<String, Object> entry : entrySet())
			copy.put(entry.getKey(), ArrayUtilities.copy(entry.getValue()));
		return copy;
	}

	public static boolean isStateKey(String key) {
		return key.endsWith(STATE_SUFFIX);
	}

	public boolean hasState(String key) {
		return get(key + STATE_SUFFIX) != null;
	}

	public OptionState getState(String key) {
		Object state = get(key + STATE_SUFFIX);
		return state instanceof OptionState ? (OptionState) state : OptionState.valueOf(state.toString());
	}

	/**
	 * One layer option per declared per-layer option not named in the filter, in declaration
	 * order. Each starts with the default for every layer, or with the current array of the same
	 * length.
	 */
	public LinkedHashMap<String, LayerEncoderOption> getLayerOptions(int layerCount, String[] filter) {
		LinkedHashMap<String, LayerEncoderOption> result = new LinkedHashMap<String, LayerEncoderOption>();
		for (EncoderOption option : encoderInfo.getOptions()) {
			if (!option.isPerLayer() || (filter != null && Arrays.asList(filter).contains(option.getKey())))
				continue;
			LayerEncoderOption layerOption = new LayerEncoderOption(option.getKey(), EncoderOption.primitive(option.defaultValue.getClass()), option.annotations, layerCount);
			for (int layer = 0; layer < layerCount; layer++)
				layerOption.setValue(layer, option.defaultValue);
			layerOption.fromEncoderOptions(this);
			result.put(option.getKey(), layerOption);
		}
		return result;
	}
}
