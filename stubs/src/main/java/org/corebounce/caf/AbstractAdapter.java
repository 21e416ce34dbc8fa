// Stand-in for the host application, not product code.
package org.corebounce.caf;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractAdapter<T> {
	private final Class<?> type;
	private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();
	private boolean visible = true;
	private boolean enabled = true;

	protected AbstractAdapter(Class<?> type) {
		this.type = type;
	}

	protected abstract T getFromModel();

	protected abstract void setModelTo(T value);

	public Class<?> getType() {
		return type;
	}

	public T get() {
		return getFromModel();
	}

	public void set(T value) {
		setModelTo(value);
		update();
	}

	@SuppressWarnings("unchecked")
	public boolean trySet(Object value) {
		final Object converted;
		try {
			converted = convert(value, type);
		} catch (IllegalArgumentException e) {
			return false;
		}
		set((T) converted);
		return true;
	}

	public void register(IUpdater updater) {
		updaters.add(updater);
	}

	public void update() {
		for (IUpdater updater : updaters)
			updater.redraw(this);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		update();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		update();
	}

	public static Object convert(Object value, Class<?> type) {
		if (value == null) {
			if (type.isPrimitive())
				throw new IllegalArgumentException("null for " + type);
			return null;
		}
		final Class<?> t = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
		if (t.isInstance(value))
			return value;
		final String text = value.toString().trim();
		if (t == String.class)
			return value.toString();
		if (t.isEnum()) {
			for (Object c : t.getEnumConstants())
				if (((Enum<?>) c).name().equals(text) || c.toString().equals(text))
					return c;
		} else if (t == Boolean.class) {
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
				return Boolean.valueOf(text);
		} else if (Number.class.isAssignableFrom(t) && (value instanceof Number || value instanceof String)) {
			final double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
			if (t == Double.class)
				return d;
			if (t == Float.class)
				return (float) d;
			if (d == Math.rint(d) && t == Integer.class)
				return (int) d;
			if (d == Math.rint(d) && t == Long.class)
				return (long) d;
		} else if (t.isArray() && (value instanceof String || value.getClass().isArray())) {
			final Object[] items = value instanceof String ? splitList(text) : toObjects(value);
			final Object result = Array.newInstance(t.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
				Array.set(result, i, convert(items[i], t.getComponentType()));
			return result;
		}
		throw new IllegalArgumentException("cannot convert '" + text + "' to " + type.getSimpleName());
	}

	private static Object[] splitList(String text) {
		if (text.startsWith("[") && text.endsWith("]"))
			text = text.substring(1, text.length() - 1).trim();
		return text.isEmpty() ? new Object[0] : text.split("\\s*[,;]\\s*");
	}

	private static Object[] toObjects(Object array) {
		final Object[] result = new Object[Array.getLength(array)];
		for (int i = 0; i < result.length; i++)
			result[i] = Array.get(array, i);
		return result;
	}

	public static String toText(Object value) {
		if (value == null)
			return "";
		if (!value.getClass().isArray())
			return value.toString();
		final StringBuilder result = new StringBuilder();
		for (Object item : toObjects(value))
			result.append(result.length() == 0 ? "" : ", ").append(toText(item));
		return result.toString();
	}
}
