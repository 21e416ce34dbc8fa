// Stand-in for the host application, not product code.
package org.corebounce.ui;

import org.corebounce.caf.IRowAdapter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.TableColumn;

public class CBColumnResizer extends ControlAdapter {
	private final TableViewer viewer;
	private final IRowAdapter<?> rows;

	public CBColumnResizer(TableViewer viewer, IRowAdapter<?> rows) {
		this.viewer = viewer;
		this.rows = rows;
	}

	@Override
	public void controlResized(ControlEvent e) {
		final TableColumn[] columns = viewer.getTable().getColumns();
		final int[] widths = rows.getColumnWidths();
		final int n = Math.min(columns.length, widths.length);
		int total = 0;
		for (int i = 0; i < n; i++)
			total += widths[i];
		final int available = viewer.getTable().getClientArea().width;
		if (total <= 0 || available <= total)
			return;
		for (int i = 0; i < n; i++)
			columns[i].setWidth(widths[i] * available / total);
	}
}
