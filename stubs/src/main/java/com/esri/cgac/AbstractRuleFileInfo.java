// Stand-in for the host application, not product code.
package com.esri.cgac;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRuleFileInfo {

	public static class CGAEntry {
	}

	public static class CGAAnnot extends Annotation {

		public CGAAnnot(String name) {
			super(name);
		}

		public void setArguments(List<CGAAnnotArgument> arguments) {
			params = new ArrayList<CGAAnnotArgument>(arguments);
		}
	}

	public static class CGAAnnotArgument implements ITypedNode {
		public final CGAType type;
		public final String text;
		public String sval;

		public CGAAnnotArgument(CGAType type, String text) {
			this.type = type;
			this.text = text;
			if (type == CGAType.STR)
				sval = text;
		}

		@Override
		public CGAType getType() {
			return type;
		}

		@Override
		public String evalStr() {
			return sval != null ? sval : text;
		}

		@Override
		public String toString() {
			return type == CGAType.STR ? '"' + evalStr() + '"' : evalStr();
		}
	}
}
