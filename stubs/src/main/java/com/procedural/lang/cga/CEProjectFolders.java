// Stand-in for the host application, not product code.
package com.procedural.lang.cga;

import com.procedural.cityengine.version.CEFolder;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;

// The stand-in workspace is the file system: a project is a folder holding a "scenes" folder, its
// workspace path is "/<project>/<path inside>". Resources are proxies answering names, paths, parent,
// project, existence and type; getLocation() gives the file system path.
public class CEProjectFolders {
	public static IContainer getContainer(CEFolder folder, IEditorPart editor, boolean create) {
		File dir = getFSFolder(folder, editor, create);
		return (IContainer) resource(dir, projectOf(dir), IFolder.class);
	}

	public static File getFSFolder(CEFolder folder, IEditorPart editor, boolean create) {
		File scene = toFile((IResource) editor.getAdapter(IResource.class));
		File project = projectOf(scene);
		File dir = new File(project != null ? project : scene.getParentFile(), folder.folder);
		if (create)
			dir.mkdirs();
		return dir;
	}

	// Accepts file system paths, workspace paths ("/<project>/scripts/a.py") and paths relative to the folder.
	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean mustExist) {
		if (path == null || path.isEmpty())
			return null;
		File projectDir = project == null ? null : toFile(project);
		File file = new File(path);
		if (projectDir != null && !file.exists()) {
			String p = path.replace('\\', '/');
			String prefix = "/" + projectDir.getName() + "/";
			if (p.startsWith(prefix))
				file = new File(projectDir, p.substring(prefix.length()));
			else if (p.startsWith("/"))
				file = new File(projectDir.getParentFile(), p.substring(1));
			else
				file = new File(new File(projectDir, folder.folder), p);
		}
		return mustExist && !file.isFile() ? null : (IFile) resource(file, projectOf(file), IFile.class);
	}

	public static File projectOf(File file) {
		for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile())
			if (new File(f, "scenes").isDirectory())
				return f;
		return null;
	}

	public static File toFile(IResource resource) {
		if (resource == null)
			return null;
		InvocationHandler handler = Proxy.isProxyClass(resource.getClass()) ? Proxy.getInvocationHandler(resource) : null;
		if (handler instanceof Handler && ((Handler) handler).file != null)
			return ((Handler) handler).file;
		return resource.getLocation() == null ? null : resource.getLocation().toFile();
	}

	public static IResource toResource(File file) {
		File project = projectOf(file);
		return resource(file, project, file.getAbsoluteFile().equals(project) ? IProject.class : file.isDirectory() ? IFolder.class : IFile.class);
	}

	// A resource inside the given project folder (null: outside any project, its workspace path is the file path).
	public static IResource resource(File file, File project, Class<? extends IResource> type) {
		File f = file.getAbsoluteFile();
		String fullPath = project == null ? f.getPath() : "/" + project.getName() + f.getPath().substring(project.getAbsolutePath().length());
		return type.cast(Proxy.newProxyInstance(CEProjectFolders.class.getClassLoader(), new Class<?>[] { type }, new Handler(f, (method, args) -> {
			switch (method) {
			case "getName":
				return f.getName();
			case "getFullPath":
				return new Path(fullPath);
			case "getLocation":
			case "getRawLocation":
				return new Path(f.getPath());
			case "getLocationURI":
			case "getRawLocationURI":
				return f.toURI();
			// For a file outside every project this gives null, unlike Eclipse, where only the
			// workspace root has no project and a project gives itself.
			case "getProject":
				return project == null ? null : resource(project, project, IProject.class);
			case "getParent":
				File parent = f.getParentFile();
				// A project gives a null parent here, unlike Eclipse, where the parent of a
				// project is the workspace root.
				return f.equals(project) || parent == null ? null : resource(parent, project, parent.equals(project) ? IProject.class : IFolder.class);
			case "exists":
			case "isAccessible":
				return args == null ? f.exists() : null;
			case "getType":
				return type == IProject.class ? IResource.PROJECT : type == IFolder.class ? IResource.FOLDER : IResource.FILE;
			case "getFileExtension":
				return f.getName().lastIndexOf('.') < 0 ? null : f.getName().substring(f.getName().lastIndexOf('.') + 1);
			case "equals":
				return f.equals(toFile(args[0] instanceof IResource ? (IResource) args[0] : null));
			case "hashCode":
				return f.hashCode();
			case "toString":
				return fullPath;
			}
			return null;
		})));
	}

	// A proxy answering through the function (method name, arguments); unanswered methods give null,
	// false or 0, getAdapter gives the proxy itself when it has the asked type.
	public static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(CEProjectFolders.class.getClassLoader(), new Class<?>[] { type }, new Handler(null, answer)));
	}

	private static class Handler implements InvocationHandler {
		final File file;
		final BiFunction<String, Object[], Object> answer;

		Handler(File file, BiFunction<String, Object[], Object> answer) {
			this.file = file;
			this.answer = answer;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Object result = answer.apply(method.getName(), args);
			if (result != null)
				return result;
			switch (method.getName()) {
			case "getAdapter":
				return ((Class<?>) args[0]).isInstance(proxy) ? proxy : null;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return method.getDeclaringClass().getSimpleName();
			}
			// For a resource, methods not answered above, such as IFile.getContents, setContents
			// or create, give null, false or 0 and touch no file, unlike Eclipse, which reads or
			// writes the file or throws CoreException.
			Class<?> type = method.getReturnType();
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
	}
}
