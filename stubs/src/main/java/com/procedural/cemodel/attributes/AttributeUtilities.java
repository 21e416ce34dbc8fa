// Stand-in for the host application, not product code.
package com.procedural.cemodel.attributes;

public class AttributeUtilities {
	// "/ce/rule/Default$height" gives "height": drops the attribute path and the style prefix.
	public static String stripCGAPrefixes(String name) {
		String result = name.substring(name.lastIndexOf('/') + 1);
		return result.substring(result.lastIndexOf('$') + 1);
	}
}
