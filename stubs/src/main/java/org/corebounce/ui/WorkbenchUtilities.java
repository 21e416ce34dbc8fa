// Stand-in for the host application, not product code.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WorkbenchUtilities {
	public static IViewReference[] getViews(String viewId) {
		final List<IViewReference> result = new ArrayList<>();
		if (PlatformUI.isWorkbenchRunning())
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (IWorkbenchPage page : window.getPages())
					for (IViewReference ref : page.getViewReferences())
						if (viewId.equals(ref.getId()))
							result.add(ref);
		return result.toArray(new IViewReference[0]);
	}
}
