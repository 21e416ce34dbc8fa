// Stand-in for the host application, not product code.
package com.esri.lang.cga.ast;

public interface ITypedNode {

	public enum CGAType {
		FLOAT, STR
	}

	CGAType getType();

	String evalStr();
}
