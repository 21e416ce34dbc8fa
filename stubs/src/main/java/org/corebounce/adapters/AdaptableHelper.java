// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.util.ArrayUtilities;

public class AdaptableHelper implements IStorableAdaptableObject {
	private static final String USER_DATA = "__userData__";
	private List<MutableFieldInfo> fieldInfos;

	public List<MutableFieldInfo> getFieldInfos() {
		if (fieldInfos == null) {
			final List<Class<?>> classes = new ArrayList<>();
			for (Class<?> c = getClass(); c != null && c != AdaptableHelper.class; c = c.getSuperclass())
				classes.add(0, c);
			final List<MutableFieldInfo> result = new ArrayList<>();
			for (Class<?> c : classes)
				for (Field field : c.getDeclaredFields()) {
					final AdaptableField a = field.getAnnotation(AdaptableField.class);
					if (a != null) {
						field.setAccessible(true);
						result.add(new MutableFieldInfo(a.name(), a.name(), new FieldAdapter(field), new Flags(a.flags()), a.prefix() + a.name()));
					}
				}
			fieldInfos = result;
		}
		return fieldInfos;
	}

	public MutableFieldInfo getFieldInfo(String id) {
		for (MutableFieldInfo info : getFieldInfos())
			if (info.getField().equals(id))
				return info;
		return null;
	}

	public void setVisible(String id, boolean visible) {
		final FieldInfo info = getFieldInfo(id);
		if (info != null)
			info.getAdapter().setVisible(visible);
	}

	public void setEnabled(String id, boolean enabled) {
		final FieldInfo info = getFieldInfo(id);
		if (info != null)
			info.getAdapter().setEnabled(enabled);
	}

	public void setVisibleAll(boolean visible) {
		for (FieldInfo info : getFieldInfos())
			info.getAdapter().setVisible(visible);
	}

	public Map<String, Object> getValues() {
		final Map<String, Object> result = new LinkedHashMap<>();
		for (FieldInfo info : getFieldInfos())
			result.put(info.getField(), ArrayUtilities.copy(info.getAdapter().get()));
		return result;
	}

	public void setValues(Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			final FieldInfo info = getFieldInfo(entry.getKey());
			if (info != null)
				info.trySet(ArrayUtilities.copy(entry.getValue()));
		}
	}

	protected AdaptableHelper createForClone(AdaptableHelper src) throws InstantiationException, IllegalAccessException {
		return src.getClass().newInstance();
	}

	@Override
	public AdaptableHelper clone() {
		try {
			final AdaptableHelper result = createForClone(this);
			result.setValues(getValues());
			return result;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IStorableAdaptableObject copy() {
		return clone();
	}

	@Override
	public String getKey() {
		return getClass().getSimpleName();
	}

	private static String storeKey(Class<?> type, String name) {
		return type.getName() + ':' + name;
	}

	public static void store(IAdaptableObjectStore store, Class<?> type, String name, AdaptableHelper object) {
		store(store, type, name, object, null);
	}

	/** Stores the field values and, unless null, the user data with them under USER_DATA (an id no field has). */
	public static void store(IAdaptableObjectStore store, Class<?> type, String name, AdaptableHelper object, Map<String, Object> userData) {
		final Map<String, Object> values = object.getValues();
		if (userData != null)
			values.put(USER_DATA, userData);
		store.getStoredObjects().put(storeKey(type, name), values);
	}

	public static List<String> getStoredNames(IAdaptableObjectStore store, Class<?> type) {
		final String prefix = storeKey(type, "");
		final List<String> result = new ArrayList<>();
		for (String key : store.getStoredObjects().keySet())
			if (key.startsWith(prefix))
				result.add(key.substring(prefix.length()));
		return result;
	}

	/** Sets the stored field values on the object; the user data stored with them, or null. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> load(IAdaptableObjectStore store, Class<?> type, String name, AdaptableHelper object) {
		final Map<String, Object> values = store.getStoredObjects().get(storeKey(type, name));
		if (values != null)
			object.setValues(values);
		return values == null ? null : (Map<String, Object>) values.get(USER_DATA);
	}

	private final class FieldAdapter extends AbstractAdapter<Object> {
		private final Field field;

		FieldAdapter(Field field) {
			super(field.getType());
			this.field = field;
		}

		@Override
		protected Object getFromModel() {
			try {
				return field.get(AdaptableHelper.this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void setModelTo(Object value) {
			try {
				field.set(AdaptableHelper.this, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
