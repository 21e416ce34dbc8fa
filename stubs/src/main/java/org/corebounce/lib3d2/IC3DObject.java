// Stand-in for the host application, not product code.
package org.corebounce.lib3d2;

public interface IC3DObject {
	C3DBoundingBox getBoundingBox();
}
