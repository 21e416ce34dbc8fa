// Stand-in for the host application, not product code.
package com.procedural.ceattribute;

import com.procedural.cemodel.CEAttributeLayer;

import org.eclipse.swt.graphics.RGB;

public class CEFunctionAttributeLayer extends CEAttributeLayer<Object> {
	public double alpha = 1;
	public RGB color = new RGB(255, 255, 255);

	public CEFunctionAttributeLayer(String name) {
		super(name, false);
	}

	public double getAlpha() {
		return alpha;
	}

	public RGB getRGBColor() {
		return color;
	}
}
