// Stand-in for the host application, not product code.
package org.corebounce.caf;

public interface IUpdater {
	void redraw(AbstractAdapter<?> source);
}
