// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.procedural.cga.CEModelGenerateContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;

/**
 * Stands in for rule generation and the encoders. It calls the delegate's hooks in the host's
 * order: generateInit, generateBegin, visitDerivable per shape, generateEnd, generateExit. For
 * now it generates and encodes nothing. Failures go to the exception slots: one per shape and a
 * last one for the whole job.
 */
public class GenerateJob {
	private final IPRTDelegate delegate;
	private final IErrorDelegate errorDelegate;
	private final CEModelGenerateContext context;
	private final EncoderOptionsList options;
	private final File outputDir;
	private final IDerivable[] derivables;
	private final Throwable[] exceptions;
	private final Map<String, List<Object>>[] reports;
	private int generateErrors;

	/** Without an error delegate, errors go to the delegate if it is one. */
	@SuppressWarnings("unchecked")
	public GenerateJob(IPRTDelegate delegate, CEModelGenerateContext context, EncoderOptionsList options, IErrorDelegate errorDelegate, File outputDir) {
		this.delegate = delegate;
		this.errorDelegate = errorDelegate != null || !(delegate instanceof IErrorDelegate) ? errorDelegate : (IErrorDelegate) delegate;
		this.context = context;
		this.options = options;
		this.outputDir = outputDir;
		derivables = context.getStartObjects().toArray(new IDerivable[0]);
		exceptions = new Throwable[derivables.length + 1];
		reports = new Map[derivables.length];
		for (int i = 0; i < reports.length; i++)
			reports[i] = new LinkedHashMap<String, List<Object>>();
	}

	public IDerivable[] getDerivables() {
		return derivables;
	}

	public void generate(IRunnableContext runnableContext) throws InvocationTargetException, InterruptedException {
		runnableContext.run(true, true, this::generate);
	}

	public void generate(IProgressMonitor monitor) {
		monitor.beginTask("Generating", derivables.length);
		if (delegate != null) {
			try {
				delegate.generateInit(this, options);
				delegate.generateBegin(this);
				for (int i = 0; i < derivables.length && !monitor.isCanceled(); i++) {
					try {
						delegate.visitDerivable(this, new MegaMap(), derivables[i]);
					} catch (Throwable t) {
						exceptions[i] = t;
					}
					monitor.worked(1);
				}
				delegate.generateEnd(this);
			} catch (Throwable t) {
				exceptions[derivables.length] = t;
			} finally {
				try {
					delegate.generateExit(this);
				} catch (Throwable t) {
					if (exceptions[derivables.length] == null)
						exceptions[derivables.length] = t;
				}
			}
		}
		monitor.done();
	}

	public Throwable[] getExceptions() {
		return exceptions;
	}

	public Map<String, List<Object>> getReports(int shape) {
		return reports[shape];
	}

	public int getGenerateErrorsCount() {
		return generateErrors;
	}
}
