// Stand-in for the host application, not product code.
package com.procedural.cityengine.version;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;

import org.eclipse.core.resources.IProject;

public enum CEFolder {
	SCRIPTS("scripts"), MODELS("models"), MAPS("maps");

	public final String folder;

	CEFolder(String folder) {
		this.folder = folder;
	}

	// The project of the open scene, or null.
	public static IProject getCurrentProject() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		File project = model == null || model.file == null ? null : CEProjectFolders.projectOf(model.file);
		return project == null ? null : (IProject) CEProjectFolders.resource(project, project, IProject.class);
	}
}
