/*
 * Runnable context that runs each operation with the single progress monitor given at
 * construction.
 */
package com.esri.prt.export;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ProgressMonitorRunnableContext implements IRunnableContext {

	private final IProgressMonitor monitor;

	public ProgressMonitorRunnableContext(IProgressMonitor m) {
		monitor = m;
	}

	/**
	 * The fork flags are ignored, so the runnable runs at once on the calling thread.
	 */
	public void run(boolean fork, boolean forkCancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		runnable.run(monitor);
	}

}
