// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.util.UUID;

public interface IAttributeObject {

	UUID getUUID();

	int getSubObjId();
}
