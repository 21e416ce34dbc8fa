// Stand-in for the host application, not product code.
package com.esri.cgac;

public abstract class AbstractCodecInfo {

	public enum ContentType {
		CT_UNDEFINED, CT_GEOMETRY, CT_MATERIAL
	}
}
