// Stand-in for the host application, not product code.
package org.python.pydev.jython;

public class JProcess extends Thread {
	private final String typeName;
	private final String invocationName;
	private final IPythonInterpreter python;

	public JProcess(Runnable target, String typeName, String invocationName, IPythonInterpreter python) {
		super(target, typeName + "." + invocationName);
		this.typeName = typeName;
		this.invocationName = invocationName;
		this.python = python;
	}

	public String getCurrTypeName() {
		return typeName;
	}

	public String getCurrInvocationName() {
		return invocationName;
	}

	public IPythonInterpreter getPython() {
		return python;
	}
}
