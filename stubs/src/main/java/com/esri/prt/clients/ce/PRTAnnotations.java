// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo.CGAAnnot;
import com.esri.cgac.AbstractRuleFileInfo.CGAAnnotArgument;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.util.ArrayList;
import java.util.List;

public final class PRTAnnotations {

	private PRTAnnotations() {
	}

	public static CGAAnnot createLabel(String label) {
		return create(Annotation.Enum.LABEL.label, CGAType.STR, label);
	}

	static CGAAnnot create(String name, CGAType type, String... arguments) {
		List<CGAAnnotArgument> args = new ArrayList<CGAAnnotArgument>();
		for (String argument : arguments)
			args.add(new CGAAnnotArgument(type, argument));
		CGAAnnot annotation = new CGAAnnot(name);
		annotation.setArguments(args);
		return annotation;
	}
}
