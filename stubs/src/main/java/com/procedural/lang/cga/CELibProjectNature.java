// Stand-in for the host application, not product code.
package com.procedural.lang.cga;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.io.File;

import org.eclipse.core.resources.IFile;

// The library project "ESRI.lib" sits next to the open scene's project (its workspace path is
// "/ESRI.lib/rules/ESRI.cga"); the file need not exist.
public class CELibProjectNature {
	public static IFile getCELibRuleFile() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		File project = model == null || model.file == null ? null : CEProjectFolders.projectOf(model.file);
		File lib = new File(project == null ? new File(System.getProperty("java.io.tmpdir")) : project.getParentFile(), "ESRI.lib");
		return (IFile) CEProjectFolders.resource(new File(lib, "rules/ESRI.cga"), lib, IFile.class);
	}
}
