// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.procedural.coords.CoordSys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.rcp.Log;

// An open scene: its file (<project>/scenes/<name>.cej), coordinate system, layers, cameras, bookmarks
// and the named settings stored in it (CEModelProvider reads and writes the file).
// World and render coordinates coincide (the origin is zero); x points east, y up, z south.
public class CEModel implements IAdaptableObjectStore {
	public File file;
	public CoordSys sceneCS;
	public final List<CELayer> layers = new ArrayList<>();
	public final C3DBookmarks cameras = new C3DBookmarks();
	public final C3DBookmarks bookmarks = new C3DBookmarks();
	public final C3DLightState lightState = new C3DLightState();
	// Storing named settings into an opened scene writes them into its file at once.
	public final Map<String, Map<String, Object>> storedObjects = new LinkedHashMap<>() {
		@Override
		public Map<String, Object> put(String key, Map<String, Object> values) {
			Map<String, Object> result = super.put(key, values);
			if (file != null)
				try {
					CEModelProvider.getDefault().save(CEModel.this);
				} catch (IOException e) {
					Log.get(CEModel.class).warning("Cannot store settings in " + file, e);
				}
			return result;
		}
	};
	private final C3DOrigin<?> origin = new C3DOrigin<>(new double[3]);
	private final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap(this);

	@Override
	public Map<String, Map<String, Object>> getStoredObjects() {
		return storedObjects;
	}

	public List<CELayer> getLayers() {
		return layers;
	}

	public <T> List<T> findLayers(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (CELayer layer : layers)
			if (type.isInstance(layer))
				result.add(type.cast(layer));
		return result;
	}

	public CEObjectAttributeMap getAttributeMap() {
		return attributeMap;
	}

	public CoordSys getSceneCS() {
		return sceneCS;
	}

	public CoordSys getSceneCS(Object context) {
		return sceneCS;
	}

	public C3DOrigin<?> getOrigin() {
		return origin;
	}

	// The stand-in scene never moves its origin, so pinning it is a no-op.
	public void preventRelocate() {
	}

	public void allowRelocate(boolean force) {
	}
}
