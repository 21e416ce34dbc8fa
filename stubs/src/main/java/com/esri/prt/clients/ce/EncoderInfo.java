// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.util.ArrayUtilities;

/** Description of one encoder: id, name, content type, file extensions and declared options. */
public class EncoderInfo extends AbstractCodecInfo {
	private final String id;
	private final String name;
	private final String description;
	private final ContentType contentType;
	private final String[] fileExtensions;
	private final Map<String, EncoderOption> options = new LinkedHashMap<String, EncoderOption>();

	EncoderInfo(String id, String name, String description, ContentType contentType, String[] fileExtensions, EncoderOption... options) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.contentType = contentType;
		this.fileExtensions = fileExtensions;
		for (EncoderOption option : options)
			this.options.put(option.getKey(), option);
	}

	public String getID() {
		return id;
	}

	public String getEncoderName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public String[] getFileExtensions() {
		return fileExtensions;
	}

	public boolean isCEExport() {
		return true;
	}

	public Set<String> getKeys() {
		return Collections.unmodifiableSet(options.keySet());
	}

	Collection<EncoderOption> getOptions() {
		return options.values();
	}

	public boolean hasOption(String key) {
		return options.containsKey(key);
	}

	public EncoderOption getOption(String key) {
		return options.get(key);
	}

	public ISimpleAnnotated getAnnotation(String key) {
		EncoderOption option = options.get(key);
		return option == null ? null : option.annotations;
	}

	/** Puts the default of every option; per-layer options get empty arrays. */
	public void getDefaults(Map<String, Object> defaults) {
		for (EncoderOption option : options.values())
			defaults.put(option.getKey(), option.isPerLayer() ? option.validateLayers(null, 0) : ArrayUtilities.copy(option.defaultValue));
	}

	@Override
	public String toString() {
		return id;
	}
}
