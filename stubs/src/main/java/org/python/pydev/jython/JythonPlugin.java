// Stand-in for the host application, not product code.
package org.python.pydev.jython;

import java.io.File;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class JythonPlugin {
	public static final String DEFAULT__NAME__ = "__main__";

	public static File getCacheDir() {
		final File dir = new File(System.getProperty("java.io.tmpdir"), "jython-cache");
		dir.mkdirs();
		return dir;
	}

	public static IPythonInterpreter newPythonInterpreter(String[] argv, int flags, String name) {
		final PySystemState state = new PySystemState();
		state.argv = argv(argv);
		final Interpreter interpreter = new Interpreter(state);
		interpreter.set("__name__", new PyString(name));
		return interpreter;
	}

	public static Throwable exec(Map<String, Object> locals, IPythonInterpreter python, File script, File[] pythonPath, String[] argv) {
		try {
			final PythonInterpreter interpreter = (PythonInterpreter) python;
			final PySystemState state = interpreter.getSystemState();
			for (final File dir : pythonPath) {
				if (!state.path.__contains__(new PyString(dir.getAbsolutePath()))) {
					state.path.append(new PyString(dir.getAbsolutePath()));
				}
			}
			final String[] args = new String[argv.length + 1];
			args[0] = script.getAbsolutePath();
			System.arraycopy(argv, 0, args, 1, argv.length);
			state.argv = argv(args);
			for (final Map.Entry<String, Object> e : locals.entrySet()) {
				interpreter.set(e.getKey(), e.getValue());
			}
			interpreter.set("__file__", new PyString(script.getAbsolutePath()));
			interpreter.execfile(script.getAbsolutePath());
			return null;
		} catch (Throwable t) {
			return t;
		}
	}

	private static PyList argv(String[] args) {
		final PyList result = new PyList();
		for (final String arg : args) {
			result.append(Py.newStringOrUnicode(arg));
		}
		return result;
	}

	private static class Interpreter extends PythonInterpreter implements IPythonInterpreter {
		Interpreter(PySystemState state) {
			super(null, state);
		}
	}
}
