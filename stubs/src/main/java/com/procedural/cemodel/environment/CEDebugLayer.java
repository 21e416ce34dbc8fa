// Stand-in for the host application, not product code.
package com.procedural.cemodel.environment;

import com.procedural.cemodel.CELayer;

public class CEDebugLayer extends CELayer {
	public CEDebugLayer(String name) {
		super(name);
	}
}
