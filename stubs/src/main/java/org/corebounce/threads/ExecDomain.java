// Stand-in for the host application, not product code.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public class ExecDomain {
	public static final ExecDomain SWT = new ExecDomain("SWT");

	private static volatile boolean swtAvailable = true;

	private final String name;

	public ExecDomain(String name) {
		this.name = name;
	}

	public void schedule(Runnable runnable, Exec mode) {
		final Display display = this == SWT ? findDisplay() : null;
		if (display == null || display.getThread() == Thread.currentThread() && mode == Exec.SYNC) {
			synchronized (this) {
				runnable.run();
			}
		} else if (mode == Exec.SYNC) {
			display.syncExec(runnable);
		} else {
			display.asyncExec(runnable);
		}
	}

	private static Display findDisplay() {
		if (!swtAvailable) {
			return null;
		}
		try {
			for (final Thread thread : ThreadUtilities.getAllThreads()) {
				final Display display = Display.findDisplay(thread);
				if (display != null && !display.isDisposed()) {
					return display;
				}
			}
		} catch (LinkageError e) {
			// no native SWT libraries (headless machine): no display can exist
			swtAvailable = false;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
