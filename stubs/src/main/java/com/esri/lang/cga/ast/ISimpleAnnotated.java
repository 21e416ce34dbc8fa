// Stand-in for the host application, not product code.
package com.esri.lang.cga.ast;

public interface ISimpleAnnotated {

	Annotation getAnnotation(String name);
}
