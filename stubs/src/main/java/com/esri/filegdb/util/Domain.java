// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** A coded value or range domain, kept as its XML definition. */
public class Domain {
	private final String xml;
	private final String name;

	public Domain(String xml) throws Exception {
		final NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getElementsByTagName("DomainName");
		if (names.getLength() == 0)
			throw new IllegalArgumentException("domain definition without DomainName");
		this.xml = xml;
		this.name = names.item(0).getTextContent().trim();
	}

	public String getName() {
		return name;
	}

	public String toXML(boolean standalone) {
		return xml;
	}
}
