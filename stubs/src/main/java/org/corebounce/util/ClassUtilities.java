// Stand-in for the host application, not product code.
package org.corebounce.util;

public class ClassUtilities {
	public static final Class<?> CLS_boolean = boolean.class;
	public static final Class<?> CLS_String = String.class;
	public static final Class<?> CLS_StringA = String[].class;
	public static final Class<?> CLS_booleanA = boolean[].class;
	public static final Class<?> CLS_intA = int[].class;
	public static final Class<?> CLS_doubleA = double[].class;

	public static Class<?> getComponentType(Class<?> cls) {
		while (cls.isArray()) {
			cls = cls.getComponentType();
		}
		return cls;
	}
}
