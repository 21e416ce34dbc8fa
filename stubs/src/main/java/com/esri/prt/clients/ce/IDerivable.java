// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.procedural.ceexport.IExportable;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;

/** A start shape the engine can generate. */
public interface IDerivable extends IExportable, IAttributeObject {

	public enum Generate {
		NONE, EXPORT, FULL_REPORTS
	}

	String getLabel(Object context);

	Object getContainer();

	default IDerivable getDerivableSource() {
		return this;
	}

	C3DBoundingBox getBoundingBox();

	C3DOrigin<?> getOrigin();
}
