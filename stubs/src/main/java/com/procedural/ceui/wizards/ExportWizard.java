// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

// The host's export wizard: holds the context and selection for its pages. It implements IWizard
// itself (JFace's Wizard needs a display already when it is constructed), so pages work headless.
public class ExportWizard implements IWizard {
	private final AbstractExportContext context;
	private final ExportSelection selection;
	private final List<IWizardPage> pages = new ArrayList<IWizardPage>();
	private IWizardContainer container;

	public ExportWizard(AbstractExportContext context, ExportSelection selection) {
		this.context = context;
		this.selection = selection;
	}

	public AbstractExportContext getContext() {
		return context;
	}

	public ExportSelection getSelection() {
		return selection;
	}

	public void addPage(IWizardPage page) {
		pages.add(page);
		page.setWizard(this);
	}

	@Override
	public boolean performFinish() {
		boolean ok = true;
		for (IWizardPage page : pages)
			if (page instanceof ExportSettingsPage)
				ok &= ((ExportSettingsPage) page).validate();
			else if (page instanceof ExportLayerSettingsPage)
				ok &= ((ExportLayerSettingsPage) page).validate();
		if (ok)
			for (IWizardPage page : pages)
				if (page instanceof ExportLayerSettingsPage)
					((ExportLayerSettingsPage) page).finish();
		return ok;
	}

	@Override
	public void addPages() {
	}

	@Override
	public boolean canFinish() {
		for (IWizardPage page : pages)
			if (!page.isPageComplete())
				return false;
		return true;
	}

	/**
	 * Pages that already have a control are skipped, so a second call makes no second control.
	 * JFace's Wizard, which the file's own comment names, instead calls createControl on every
	 * page and expects each to have a control afterwards.
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
		for (IWizardPage page : pages)
			if (page.getControl() == null)
				page.createControl(pageContainer);
	}

	@Override
	public void dispose() {
		for (IWizardPage page : pages)
			page.dispose();
	}

	@Override
	public IWizardContainer getContainer() {
		return container;
	}

	@Override
	public void setContainer(IWizardContainer container) {
		this.container = container;
	}

	@Override
	public Image getDefaultPageImage() {
		return null;
	}

	@Override
	public IDialogSettings getDialogSettings() {
		return null;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		int i = pages.indexOf(page);
		return i < 0 || i + 1 >= pages.size() ? null : pages.get(i + 1);
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		int i = pages.indexOf(page);
		return i <= 0 ? null : pages.get(i - 1);
	}

	@Override
	public IWizardPage getPage(String name) {
		for (IWizardPage page : pages)
			if (page.getName().equals(name))
				return page;
		return null;
	}

	@Override
	public int getPageCount() {
		return pages.size();
	}

	@Override
	public IWizardPage[] getPages() {
		return pages.toArray(new IWizardPage[0]);
	}

	@Override
	public IWizardPage getStartingPage() {
		return pages.isEmpty() ? null : pages.get(0);
	}

	@Override
	public RGB getTitleBarColor() {
		return null;
	}

	@Override
	public String getWindowTitle() {
		return "Export";
	}

	@Override
	public boolean isHelpAvailable() {
		return false;
	}

	@Override
	public boolean needsPreviousAndNextButtons() {
		return pages.size() > 1;
	}

	@Override
	public boolean needsProgressMonitor() {
		return false;
	}

	@Override
	public boolean performCancel() {
		return true;
	}
}
