// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportSelection;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class ExportWizard extends Wizard {
	private final AbstractExportContext context;
	private final ExportSelection selection;

	public ExportWizard(AbstractExportContext context, ExportSelection selection) {
		this.context = context;
		this.selection = selection;
		setWindowTitle("Export");
	}

	public AbstractExportContext getContext() {
		return context;
	}

	public ExportSelection getSelection() {
		return selection;
	}

	@Override
	public boolean performFinish() {
		boolean ok = true;
		for (IWizardPage page : getPages())
			if (page instanceof ExportSettingsPage)
				ok &= ((ExportSettingsPage) page).validate();
			else if (page instanceof ExportLayerSettingsPage)
				ok &= ((ExportLayerSettingsPage) page).validate();
		if (ok)
			for (IWizardPage page : getPages())
				if (page instanceof ExportLayerSettingsPage)
					((ExportLayerSettingsPage) page).finish();
		return ok;
	}
}
