// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import java.util.Arrays;
import java.util.List;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IRowAdapter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public abstract class ListAdapter<R> extends AbstractAdapter<List<R>> {
	protected ListAdapter() {
		super(List.class);
	}

	protected abstract R createRow(R row);

	@Override
	protected void setModelTo(List<R> rows) {
		// rows are edited in place through the row adapter
	}

	@SuppressWarnings("unchecked")
	public void register(TableViewer viewer, Flags flags) {
		final IRowAdapter<R> rows = (IRowAdapter<R>) flags.get(Flags.Flag.ROW_ADAPTER);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		final String[] labels = rows.getColumnLabels();
		for (int i = 0; i < labels.length; i++) {
			final int col = i;
			final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(labels[i]);
			column.getColumn().setWidth(rows.getColumnWidths()[i]);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return toText(rows.getValue(get(), (R) element, col));
				}
			});
			final Flags columnFlags = rows.getColumnFlags()[i];
			if (columnFlags == null || !columnFlags.contains(Flags.Flag.GUI_READONLY))
				column.setEditingSupport(new CellEditing<R>(viewer, this, rows, col));
		}
		register(source -> {
			if (!viewer.getTable().isDisposed())
				viewer.setInput(get());
		});
		viewer.setInput(get());
	}

	private static final class CellEditing<R> extends EditingSupport {
		private final TableViewer viewer;
		private final ListAdapter<R> list;
		private final IRowAdapter<R> rows;
		private final int col;
		private final Class<?> type;
		private final String[] items;
		private CellEditor editor;

		CellEditing(TableViewer viewer, ListAdapter<R> list, IRowAdapter<R> rows, int col) {
			super(viewer);
			this.viewer = viewer;
			this.list = list;
			this.rows = rows;
			this.col = col;
			this.type = rows.getColumnTypes()[col];
			final Flags flags = rows.getColumnFlags()[col];
			final Object fixed = flags == null ? null : flags.get(Flags.Flag.FIXED_LIST);
			if (fixed instanceof Object[]) {
				final Object[] values = (Object[]) fixed;
				items = new String[values.length];
				for (int i = 0; i < values.length; i++)
					items[i] = toText(values[i]);
			} else
				items = null;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// one editor per column, made on first use (each makes a control in the table)
			if (editor == null)
				editor = items != null ? new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY)
						: type == Boolean.class || type == boolean.class ? new CheckboxCellEditor(viewer.getTable()) : new TextCellEditor(viewer.getTable());
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object getValue(Object element) {
			final Object value = rows.getValue(list.get(), (R) element, col);
			if (items != null)
				return Math.max(0, Arrays.asList(items).indexOf(toText(value)));
			if (value instanceof Boolean)
				return value;
			return toText(value);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void setValue(Object element, Object value) {
			if (items != null) {
				final int index = (Integer) value;
				if (index < 0)
					return;
				value = items[index];
			}
			if (type != null)
				try {
					value = convert(value, type);
				} catch (IllegalArgumentException e) {
					// keep the entered value, e.g. a fixed list entry of another type
				}
			rows.set(list.get(), (R) element, col, value);
			viewer.update(element, null);
		}
	}
}
