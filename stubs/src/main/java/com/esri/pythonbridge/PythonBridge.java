// Stand-in for the host application, not product code.
package com.esri.pythonbridge;

import org.corebounce.script.JObjectId;
import org.python.core.Py;
import org.python.core.PyObject;

public class PythonBridge {
	public static String fieldName(String label) {
		final StringBuilder result = new StringBuilder();
		boolean upper = true;
		for (final char c : label.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			} else {
				upper = true;
			}
		}
		return result.toString();
	}

	public static PyObject register(JObjectId id, Object object) {
		return Py.java2py(object);
	}
}
