/*
 * Wizard page that shows one table row per export layer and lets the user edit layer encoder
 * options in place. init asks the export context to build the layers and gets the column layout
 * from its factory. It then wires a row adapter that forwards each cell read or write to the row's
 * ILayerContext, using the context's shared option map. createControl needs the flags made in
 * init, so init must run first. validate pushes the table edits into the context, validates them,
 * and then writes the layer options back.
 */
package com.esri.prt.export;

import com.esri.prt.clients.ce.LayerEncoderOption;
import com.procedural.ceexport.ExportSelection;
import com.procedural.cemodel.CELayer;
import com.procedural.ceui.wizards.ExportLayerSettingsPage;
import com.procedural.ceui.wizards.ExportSettingsPage;

import java.util.LinkedHashMap;
import java.util.List;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.adapters.TranslatingRowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IRowAdapter;
import org.corebounce.rcp.Log;
import org.corebounce.ui.CBColumnResizer;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class LayerSettingsPage extends ExportLayerSettingsPage {

	/**
	 * The LOG instance
	 */
	private static final Log log = Activator.getDefault().log;

	/**
	 * Empty until createControl runs, which is how update knows whether there is a table to
	 * refresh.
	 */
	private final Managed<TableViewer> tableUI = new Managed<TableViewer>();
	private Flags tableFlags;
	/**
	 * Supplies the table's row list straight from the export context on each fetch. createRow
	 * returns null, so this adapter never adds rows.
	 */
	private final ListAdapter<ILayerContext> layersAdapter = new ListAdapter<ILayerContext>()
	{

		@Override
		protected ILayerContext createRow(ILayerContext r) {
			return null;
		}

		@Override
		protected List<ILayerContext> getFromModel() {
			PRTModelExportContext ctx = (PRTModelExportContext)getWizard().getContext();
			return ctx.getLayerContextList();
		}
	};

	public LayerSettingsPage(ExportSettingsPage settingsPage) {
		super(settingsPage);
	}

	public void init() {
		super.init();
		// initLayers must run before the option map and factory are read, so that they reflect the
		// current selection.
		PRTModelExportContext ctx = (PRTModelExportContext)getWizard().getContext();
		ctx.initLayers(getWizard().getSelection());
		final LinkedHashMap<String, LayerEncoderOption> layerOptions = ctx.getLayerOptions();
		ILayerContextFactory lcf = ctx.getLayerContextFactory();
		int[] columnWidths = lcf.getColumnWidths();
		Class<?>[] columnTypes = lcf.getColumnTypes();
		Flags[] columnFlags = lcf.getColumnFlags();
		String[] columnLabels = lcf.getColumnLabels();
		// Every cell edit goes through this adapter. All rows share the single layerOptions map
		// captured here.
		RowAdapter<ILayerContext> tableAdapter = new RowAdapter<ILayerContext>(columnLabels, columnWidths, columnTypes, columnFlags)
		{

			@Override
			public Object getValue(List<ILayerContext> table, ILayerContext item, int col) {
				return item.getValue(layerOptions, col);
			}

			@Override
			public void set(List<ILayerContext> table, ILayerContext item, int col, Object value) {
				item.setValue(layerOptions, col, value);
				// Re-evaluates the wizard buttons after each edit, because an edit can change
				// whether the page is complete.
				LayerSettingsPage.this.getContainer().updateButtons();

			}

			@Override
			public ILayerContext createRow(ILayerContext r) {
				return null;
			}
		};

		// NO_ROW_EDIT prevents the table from adding or removing rows; only cells are editable.
		// The translating adapter is stored under ROW_ADAPTER so that register and the column
		// resizer can find it.
		tableFlags = new Flags(new Flags.Flag[] { Flags.Flag.NO_ROW_EDIT });
		tableFlags.set(Flags.Flag.ROW_ADAPTER, new TranslatingRowAdapter(tableAdapter));
	}

	public void update() {
		// Called after a preset is applied. Before createControl this does nothing.
		if (tableUI.get() != null) {
			tableUI.get().refresh(true);
			getControl().getParent().layout(true, true);
		}
	}

	@Override
	protected IWizardContainer getContainer() {
		return super.getContainer();
	}

	public void createControl(Composite parent)
	{
		Composite container= new Composite(parent, 16);
		container.setLayout(new GridLayout(1, false));

		createPresetButtons(container);

		tableUI.set(new TableViewer(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		tableUI.get().getTable().setLayoutData(gridData);

		// Depends on tableFlags from init; if init has not run, the flags are null here.
		layersAdapter.register(tableUI.get(), tableFlags);

		tableUI.get().getTable().setBackground(SWTUtilities.WHITE);
		setControl(tableUI.get().getTable());
		tableUI.get().getTable().setLinesVisible(true);
		// This second setControl replaces the table set just above, so the page control is the
		// container.
		setControl(container);

		container.pack();
		// Resizes the columns whenever the table is resized, using the widths the row adapter
		// holds.
		tableUI.get().getTable().addControlListener(new CBColumnResizer(tableUI.get(), (IRowAdapter)tableFlags.get(Flags.Flag.ROW_ADAPTER)));
		getControl().setFocus();
	}

	public boolean validate() {
		PRTModelExportContext ctx = (PRTModelExportContext)getWizard().getContext();
		// Table edits must be applied before validation so that the check sees them.
		ctx.applyLayerOptions();
		boolean ok = false;
		try {
			ok = ctx.validate(this);
		} catch (final ExecutionException e) {
			log.severeNoDialog(e);
			return false;
		}
		ctx.setLayerOptions();
		return ok;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Pairs a layer with an export selection. Both flags start false, and visibility is read live
	 * from the layer.
	 */
	public static class ExportLayer {
		public CELayer layer;
		public ExportSelection selection;
		public boolean selected;
		public boolean include;

		public ExportLayer(CELayer layer, ExportSelection selection) {
			this.layer = layer;
			this.selection = selection;
			selected = false;
			include = false;
		}

		public boolean isVisible() {
			return layer.isVisible();
		}
	}
}
