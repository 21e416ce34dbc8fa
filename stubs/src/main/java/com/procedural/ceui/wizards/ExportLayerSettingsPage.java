// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

import com.procedural.ceexport.IExportSettingsBasePage;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public abstract class ExportLayerSettingsPage extends WizardPage implements IExportSettingsBasePage {
	protected final ExportSettingsPage settingsPage;

	protected ExportLayerSettingsPage(ExportSettingsPage settingsPage) {
		super("exportLayerSettings", "Layer Settings", null);
		this.settingsPage = settingsPage;
	}

	@Override
	public ExportWizard getWizard() {
		return (ExportWizard) super.getWizard();
	}

	public void init() {
		setDescription("Export settings per layer");
	}

	public void update() {
		// subclasses refresh their controls
	}

	public boolean validate() {
		return true;
	}

	public void finish() {
		// subclasses apply their settings
	}

	protected void createPresetButtons(Composite parent) {
		if (settingsPage.presets != null)
			settingsPage.newPresetButtonsInstance().createControl(parent);
	}

	@Override
	public boolean isPageComplete() {
		return getControl() == null ? super.isPageComplete() : validate();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible)
			update();
		super.setVisible(visible);
	}
}
