// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.IExportSettingsBasePage;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IUpdater;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportSettingsPage extends WizardPage implements IExportSettingsBasePage {
	protected CEPresetButtons<AbstractExportContext> presets;
	private ExportLayerSettingsPage layerSettingsPage;

	public ExportSettingsPage() {
		super("exportSettings", "Export Settings", null);
		setDescription("Export settings");
	}

	@Override
	public ExportWizard getWizard() {
		return (ExportWizard) super.getWizard();
	}

	protected CEPresetButtons<AbstractExportContext> newPresetButtons(CEModel model, AbstractExportContext attributes) {
		return new CEPresetButtons<AbstractExportContext>(model, attributes, null, null, null);
	}

	protected CEPresetButtons<AbstractExportContext> newPresetButtonsInstance() {
		return new CEPresetButtons<AbstractExportContext>(presets);
	}

	/** The page's preset buttons, made on first use by the exporter's page: the presets stored in the scene, then the context's default presets. */
	protected CEPresetButtons<AbstractExportContext> getPresetButtons() {
		if (presets == null) {
			final AbstractExportContext context = getWizard().getContext();
			presets = newPresetButtons(CEModelProvider.getDefault().getCurrentModel(), context);
			final AbstractExportContext[] defaults = context.getDefaultPresets();
			if (defaults != null)
				for (AbstractExportContext preset : defaults)
					presets.add(preset, false);
		}
		return presets;
	}

	/** Applies the preset with the name (its key) as the preset combo does; false if there is none. */
	public boolean applyPreset(String name) {
		if (!getPresetButtons().select(name))
			return false;
		presets.applyPreset();
		return true;
	}

	public ExportLayerSettingsPage createLayerSettingsPage() {
		return null;
	}

	protected ExportLayerSettingsPage setupLayerSettingsPage(ExportLayerSettingsPage page) {
		layerSettingsPage = page;
		if (getWizard() != null)
			getWizard().addPage(page);
		return page;
	}

	public ExportLayerSettingsPage getLayerSettingsPage() {
		return layerSettingsPage;
	}

	public boolean validate() {
		setErrorMessage(null);
		boolean ok;
		try {
			ok = getWizard().getContext().validate(this);
		} catch (ExecutionException e) {
			setErrorMessage(e.getMessage());
			ok = false;
		}
		setPageComplete(ok);
		// a context that is an updater then redraws the page's status (its field checks)
		if (ok && getWizard().getContext() instanceof IUpdater) {
			((IUpdater) getWizard().getContext()).redraw(null);
			ok = isPageComplete();
		}
		return ok;
	}

	@Override
	public void createControl(Composite parent) {
		final ScrolledComposite scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		final Composite container = new Composite(scroll, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		final AbstractExportContext context = getWizard().getContext();
		getPresetButtons().createControl(container);
		for (FieldInfo info : context.getFieldInfos())
			if (!info.getFlags().contains(Flags.Flag.HIDDEN))
				createEditor(container, info);
		scroll.setContent(container);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		scroll.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setControl(scroll);
		validate();
	}

	private void createEditor(Composite container, FieldInfo info) {
		final AbstractAdapter<Object> adapter = info.getAdapter();
		final Label label = new Label(container, SWT.NONE);
		label.setText(info.getLabel());
		final Object fixed = info.getFlags().get(Flags.Flag.FIXED_LIST);
		final Object[] items = fixed instanceof Object[] ? (Object[]) fixed : adapter.getType().isEnum() ? adapter.getType().getEnumConstants() : null;
		final Control control;
		final Runnable refresh;
		if (adapter.getType() == Boolean.class || adapter.getType() == boolean.class) {
			final Button check = new Button(container, SWT.CHECK);
			check.addListener(SWT.Selection, e -> edited(adapter, check.getSelection(), check));
			refresh = () -> check.setSelection(Boolean.TRUE.equals(adapter.get()));
			control = check;
		} else if (items != null) {
			final Combo combo = new Combo(container, SWT.READ_ONLY);
			for (Object item : items)
				combo.add(String.valueOf(item));
			combo.addListener(SWT.Selection, e -> edited(adapter, combo.getText(), combo));
			refresh = () -> combo.setText(AbstractAdapter.toText(adapter.get()));
			control = combo;
		} else {
			// a vector field (double[]) also gets a button that resets it to zeros
			final boolean vector = adapter.getType() == double[].class;
			final Composite row = vector ? new Composite(container, SWT.NONE) : container;
			final Text text = new Text(row, SWT.BORDER);
			// while the text's own edit is applied, the refresh leaves the text (and its cursor) as typed
			final boolean[] editing = { false };
			text.addListener(SWT.Modify, e -> {
				if (!text.getText().equals(AbstractAdapter.toText(adapter.get())))
					try {
						editing[0] = true;
						edited(adapter, text.getText(), text);
					} finally {
						editing[0] = false;
					}
			});
			refresh = () -> {
				final String value = AbstractAdapter.toText(adapter.get());
				if (!editing[0] && !value.equals(text.getText()))
					text.setText(value);
			};
			control = vector ? row : text;
			if (vector) {
				row.setLayout(new GridLayout(2, false));
				((GridLayout) row.getLayout()).marginWidth = ((GridLayout) row.getLayout()).marginHeight = 0;
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				final Button reset = new Button(row, SWT.PUSH);
				reset.setText("Reset");
				reset.addListener(SWT.Selection, e -> edited(adapter, new double[((double[]) adapter.get()).length], reset));
			}
		}
		control.setToolTipText(info.getField());
		final GridData labelData = new GridData();
		final GridData controlData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		label.setLayoutData(labelData);
		control.setLayoutData(controlData);
		final IUpdater updater = source -> {
			if (control.isDisposed())
				return;
			refresh.run();
			control.setEnabled(adapter.isEnabled() && !info.getFlags().contains(Flags.Flag.GUI_READONLY));
			if (label.getVisible() != adapter.isVisible() || labelData.exclude == adapter.isVisible()) {
				label.setVisible(adapter.isVisible());
				control.setVisible(adapter.isVisible());
				labelData.exclude = controlData.exclude = !adapter.isVisible();
				container.layout(true);
				((ScrolledComposite) container.getParent()).setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		};
		adapter.register(updater);
		updater.redraw(adapter);
	}

	/** A set from the page's control: the context's set callback gets the control as its target. */
	private void edited(AbstractAdapter<Object> adapter, Object value, Control target) {
		if (adapter.trySet(value)) {
			getWizard().getContext().processSetCallback(adapter, target, adapter.get());
			validate();
		} else
			setErrorMessage("Invalid value: " + value);
	}
}
