// Stand-in for the host application, not product code.
package com.procedural.cemodel;

public interface ICEModelProvider {
	CEModel getModel();
}
