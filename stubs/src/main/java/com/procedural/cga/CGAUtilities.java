// Stand-in for the host application, not product code.
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

public class CGAUtilities {
	// The open scene acts as the active scene editor: it and its input adapt to the scene file.
	public static IEditorPart getActiveCEEditor(boolean restore) {
		CEModelProvider provider = CEModelProvider.getDefault();
		IFile file = provider.getFile(provider.getCurrentModel());
		return file == null ? null : new SceneEditor(file);
	}

	// A class, not a proxy: a proxy of IEditorPart initializes SWT widget classes, which needs a display library.
	private static class SceneEditor extends EditorPart {
		private final IFile file;

		SceneEditor(IFile file) {
			this.file = file;
			setPartName(file.getName());
			setInput(CEProjectFolders.proxy(IEditorInput.class, (method, args) -> {
				switch (method) {
				case "getAdapter":
					return getAdapter((Class<?>) args[0]);
				case "getName":
				case "getToolTipText":
					return file.getName();
				case "exists":
					return file.exists();
				}
				return null;
			}));
		}

		@Override
		public <T> T getAdapter(Class<T> type) {
			return type.isInstance(file) ? type.cast(file) : null;
		}

		/**
		 * The part never gets a site: init is empty, and nothing calls setSite, so getSite() gives
		 * null. An editor the workbench opens has its site set before it becomes active.
		 */
		@Override
		public void init(IEditorSite site, IEditorInput input) {
		}

		@Override
		public void createPartControl(Composite parent) {
		}

		@Override
		public void setFocus() {
		}

		@Override
		public void doSave(IProgressMonitor monitor) {
		}

		@Override
		public void doSaveAs() {
		}

		@Override
		public boolean isDirty() {
			return false;
		}

		@Override
		public boolean isSaveAsAllowed() {
			return false;
		}
	}

	public static List<IDerivable> findDerivables(Object[] objects) {
		List<IDerivable> result = new ArrayList<>();
		for (Object o : objects)
			if (o instanceof IDerivable)
				result.add((IDerivable) o);
		return result;
	}

	public static CEAttributeLayer<?>[] findTerrainLayers(Object[] objects) {
		List<CEAttributeLayer<?>> result = new ArrayList<>();
		for (Object o : objects)
			if (o instanceof CEAttributeLayer && ((CEAttributeLayer<?>) o).isTerrainLayer())
				result.add((CEAttributeLayer<?>) o);
		return result.toArray(new CEAttributeLayer<?>[result.size()]);
	}

	public static String getOIDString(IDerivable derivable) {
		return derivable.getSubObjId() == -1 ? derivable.getUUID().toString() : derivable.getUUID() + ":" + derivable.getSubObjId();
	}
}
