// Stand-in for the host application, not product code.
package org.corebounce.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Widget;

public abstract class GuardedRunnable implements Runnable {
	private final Widget[] guards;

	protected GuardedRunnable() {
		this(new Widget[0]);
	}

	protected GuardedRunnable(Widget[] guards) {
		this.guards = guards;
	}

	protected abstract void runGuarded() throws Throwable;

	@Override
	public final void run() {
		for (Widget guard : guards)
			if (guard != null && guard.isDisposed())
				return;
		try {
			runGuarded();
		} catch (Throwable t) {
			Logger.getLogger(GuardedRunnable.class.getName()).log(Level.SEVERE, t.toString(), t);
		}
	}
}
