// Stand-in for the host application, not product code.
package com.procedural.cemodel.environment;

import com.procedural.cemodel.CELayer;

public class CELightLayer extends CELayer {
	public CELightLayer(String name) {
		super(name);
	}
}
