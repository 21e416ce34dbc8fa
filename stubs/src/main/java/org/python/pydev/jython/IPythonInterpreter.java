// Stand-in for the host application, not product code.
package org.python.pydev.jython;

import org.python.core.PyObject;

public interface IPythonInterpreter {
	void exec(String code);

	PyObject get(String name);

	void set(String name, Object value);
}
