// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.procedural.lang.cga.CEProjectFolders;

import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.core.resources.IFile;

// Holds the open scene (set by whoever opens it); cameras, bookmarks and light come from it.
public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();

	public CEModel currentModel;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	public CEModel getCurrentModel() {
		return currentModel;
	}

	public IFile getFile(CEModel model) {
		return model == null || model.file == null ? null : (IFile) CEProjectFolders.toResource(model.file);
	}

	public C3DBookmarks getCameras() {
		return currentModel.cameras;
	}

	public C3DBookmarks getBookmarks() {
		return currentModel.bookmarks;
	}

	public C3DLightState getLightState() {
		return currentModel.lightState;
	}
}
