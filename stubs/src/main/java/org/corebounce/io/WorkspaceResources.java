// Stand-in for the host application, not product code.
package org.corebounce.io;

import java.io.File;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;

import com.procedural.lang.cga.CEProjectFolders;

// Resources are the proxies of CEProjectFolders (a project is a folder holding "scenes").
public class WorkspaceResources {
	public static IWorkspaceRoot getWorkspaceRoot() {
		return CEProjectFolders.proxy(IWorkspaceRoot.class, (method, args) -> method.equals("getFullPath") ? IPath.ROOT : null);
	}

	public static IContainer[] toIContainer(File dir) {
		final File project = CEProjectFolders.projectOf(dir);
		if (project == null) {
			return new IContainer[0];
		}
		final Class<? extends IResource> type = dir.getAbsoluteFile().equals(project) ? IProject.class : IFolder.class;
		return new IContainer[] { (IContainer) CEProjectFolders.resource(dir, project, type) };
	}

	public static File toFile(IResource resource) {
		final IPath location = resource == null ? null : resource.getLocation();
		return location == null ? null : location.toFile();
	}

	public static void refresh(IContainer container, Exec mode) {
		// the stand-in workspace reads the file system directly, there is nothing to refresh
	}
}
