// Stand-in for the host application, not product code.
package com.procedural.ceui.views;

import org.corebounce.lib3d2.C3DContext;
import org.eclipse.ui.part.ViewPart;

public abstract class CE3DView extends ViewPart {
	public interface IOnscreen {
		C3DContext getC3DContext();
	}

	public abstract IOnscreen getOnscreen();
}
