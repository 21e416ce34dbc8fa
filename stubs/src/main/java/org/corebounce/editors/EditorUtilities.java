// Stand-in for the host application, not product code.
package org.corebounce.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

public class EditorUtilities {
	public static IFile getResource(IEditorPart editor) {
		final IFile file = editor.getAdapter(IFile.class);
		if (file != null)
			return file;
		final IEditorInput input = editor.getEditorInput();
		return input == null ? null : input.getAdapter(IFile.class);
	}
}
