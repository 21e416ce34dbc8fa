// Stand-in for the host application, not product code.
package org.corebounce.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class IOUtilitiesWorkspace {
	public static void saveZipFile(IProgressMonitor monitor, File zipFile, File baseDir, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (final File file : files) {
				add(out, baseDir, file, monitor);
			}
		}
	}

	private static void add(ZipOutputStream out, File baseDir, File file, IProgressMonitor monitor) throws IOException {
		if (monitor != null && monitor.isCanceled()) {
			return;
		}
		final String name = baseDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			final File[] children = file.listFiles();
			if (children != null) {
				for (final File child : children) {
					add(out, baseDir, child, monitor);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
