// Stand-in for the host application, not product code.
package com.procedural.cemodel.guides;

import com.procedural.cemodel.CELayer;

public class CEGuideLayer extends CELayer {
	public CEGuideLayer(String name) {
		super(name);
	}
}
