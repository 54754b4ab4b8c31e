// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Not a platform class: the stand-in's own reader of the <extensions> that META-INF/plugin.xml files
// on the classpath declare, for the registries that need them (file systems, editor providers, vetoers).
package com.intellij.openapi.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PluginXmlExtensions {
	private static final Logger LOG = Logger.getLogger(PluginXmlExtensions.class.getName());

	private PluginXmlExtensions() {
	}

	/**
	 * The attributes of every extension element with this tag (e.g. "virtualFileSystem") inside
	 * an &lt;extensions defaultExtensionNs="com.intellij"&gt; block, in file order.
	 */
	public static List<Map<String, String>> find(String tag) {
		List<Map<String, String>> found = new ArrayList<>();
		ClassLoader loader = classLoader();
		try {
			Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			for (URL url : Collections.list(urls)) {
				try (InputStream in = url.openStream()) {
					NodeList blocks = builder.parse(in).getDocumentElement().getElementsByTagName("extensions");
					for (int i = 0; i < blocks.getLength(); i++) {
						Element block = (Element) blocks.item(i);
						if (!"com.intellij".equals(block.getAttribute("defaultExtensionNs"))) {
							continue;
						}
						NodeList children = block.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							Node child = children.item(j);
							if (child instanceof Element && tag.equals(child.getNodeName())) {
								found.add(attributes((Element) child));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not read META-INF/plugin.xml", e);
		}
		return found;
	}

	/** A new instance of the named class through its no-argument constructor, or null (logged) on failure. */
	public static <T> T instantiate(String className, Class<T> type) {
		try {
			Class<?> c = Class.forName(className, true, classLoader());
			return type.cast(c.getDeclaredConstructor().newInstance());
		} catch (Exception | LinkageError e) {
			LOG.log(Level.WARNING, "Could not create " + className, e);
			return null;
		}
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> map = new LinkedHashMap<>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	private static ClassLoader classLoader() {
		// the loader of the host's own classes, which loaded the plug-in with them (the thread's may be another IDE's)
		return PluginXmlExtensions.class.getClassLoader();
	}
}
