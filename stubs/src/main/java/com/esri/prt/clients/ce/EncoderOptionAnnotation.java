// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.util.ArrayList;
import java.util.List;

public class EncoderOptionAnnotation implements ISimpleAnnotated {
	private final String name;
	private final List<Annotation> annotations;

	public EncoderOptionAnnotation(String name, List<? extends Annotation> annotations) {
		this.name = name;
		this.annotations = new ArrayList<Annotation>(annotations);
	}

	@Override
	public Annotation getAnnotation(String annotationName) {
		for (Annotation a : annotations)
			if (a.getName().equals(annotationName))
				return a;
		return null;
	}

	@Override
	public String toString() {
		return name + annotations;
	}
}
