// Stand-in for the host application, not product code.
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.List;

public class Annotation {

	public enum Enum {
		LABEL("@Label"), ORDER("@Order"), HIDDEN("@Hidden"), RANGE("@Range"), PER_LAYER("@PerLayer");

		public final String label;

		Enum(String label) {
			this.label = label;
		}
	}

	public static class EnumRange {
		public final String[] items;
		public final Object[] values;

		public EnumRange(String[] items, Object[] values) {
			this.items = items;
			this.values = values;
		}
	}

	private final String name;
	protected List<? extends ITypedNode> params = new ArrayList<ITypedNode>();

	public Annotation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<? extends ITypedNode> getParams() {
		return params;
	}

	public ITypedNode getParam(int index) {
		return params.get(index);
	}

	public static boolean has(ISimpleAnnotated annotated, String name) {
		return annotated != null && annotated.getAnnotation(name) != null;
	}

	public static boolean hasAll(ISimpleAnnotated annotated, String[] names) {
		for (String name : names)
			if (!has(annotated, name))
				return false;
		return true;
	}

	public static boolean hasAny(ISimpleAnnotated annotated, String[] names) {
		for (String name : names)
			if (has(annotated, name))
				return true;
		return false;
	}

	@Override
	public String toString() {
		return name + params;
	}
}
