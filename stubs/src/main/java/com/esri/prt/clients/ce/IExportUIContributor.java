// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.ISimpleAnnotated;

import org.corebounce.caf.Flags;

public interface IExportUIContributor {

	void updateFlags(String key, ISimpleAnnotated annotated, Flags flags);
}
