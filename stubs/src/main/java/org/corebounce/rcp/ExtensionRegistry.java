// Stand-in for the host application, not product code.
package org.corebounce.rcp;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionRegistry<T> {
	private final Map<String, Class<? extends T>> types = new LinkedHashMap<String, Class<? extends T>>();

	public ExtensionRegistry(String pluginId, String pointId) {
		final ClassLoader loader = getClass().getClassLoader();
		try {
			final Enumeration<URL> urls = loader.getResources("plugin.xml");
			while (urls.hasMoreElements()) {
				final URL url = urls.nextElement();
				try {
					read(url, loader, pluginId + "." + pointId, pointId);
				} catch (Exception e) {
					Log.get(this).warning("Cannot read extensions from " + url, e);
				}
			}
		} catch (Exception e) {
			Log.get(this).warning(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void read(URL url, ClassLoader loader, String fullId, String pointId) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final NodeList extensions;
		try (InputStream in = url.openStream()) {
			extensions = factory.newDocumentBuilder().parse(in).getElementsByTagName("extension");
		}
		for (int i = 0; i < extensions.getLength(); i++) {
			final Element extension = (Element) extensions.item(i);
			final String point = extension.getAttribute("point");
			if (!point.equals(fullId) && !point.equals(pointId)) {
				continue;
			}
			final NodeList children = extension.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
					final Element element = (Element) children.item(j);
					try {
						types.put(element.getAttribute("id"), (Class<? extends T>) Class.forName(element.getAttribute("class"), false, loader));
					} catch (ClassNotFoundException e) {
						Log.get(this).warning("Extension class not found in " + url, e);
					}
				}
			}
		}
	}

	public Map<String, Class<? extends T>> getTypeRegistry() {
		return Collections.unmodifiableMap(types);
	}
}
