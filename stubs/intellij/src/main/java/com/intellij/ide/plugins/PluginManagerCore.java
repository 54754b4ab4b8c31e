// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The installed plug-ins: one for each META-INF/plugin.xml on the class path (id, name, version
 * and vendor read from it; without an id the name is the id), plus the terminal plug-in, which is
 * bundled with the stand-in when its classes are on the class path. Read once, on first use.
 * Disabling only marks the descriptor disabled for this process.
 */
public class PluginManagerCore {
	private static final Logger LOG = Logger.getLogger(PluginManagerCore.class.getName());
	private static final String DESCRIPTOR = "META-INF/plugin.xml";
	private static final String TERMINAL_ID = "org.jetbrains.plugins.terminal";
	private static final String TERMINAL_CLASS = "org.jetbrains.plugins.terminal.TerminalView";

	private static volatile IdeaPluginDescriptor[] plugins;

	public static IdeaPluginDescriptor[] getPlugins() {
		IdeaPluginDescriptor[] result = plugins;
		if (result == null) {
			synchronized (PluginManagerCore.class) {
				result = plugins;
				if (result == null) {
					result = load();
					plugins = result;
				}
			}
		}
		return result.clone();
	}

	public static IdeaPluginDescriptor getPlugin(PluginId id) {
		for (IdeaPluginDescriptor descriptor : getPlugins()) {
			if (descriptor.getPluginId().equals(id)) {
				return descriptor;
			}
		}
		return null;
	}

	/** Marks the plug-in disabled; false when no such plug-in is installed. */
	public static boolean disablePlugin(String id) {
		IdeaPluginDescriptor descriptor = getPlugin(PluginId.getId(id));
		if (descriptor == null) {
			return false;
		}
		descriptor.setEnabled(false);
		return true;
	}

	private static IdeaPluginDescriptor[] load() {
		Map<PluginId, IdeaPluginDescriptor> found = new LinkedHashMap<>();
		ClassLoader loader = PluginManagerCore.class.getClassLoader();
		try {
			Enumeration<URL> urls = loader.getResources(DESCRIPTOR);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try {
					IdeaPluginDescriptor descriptor = read(url);
					if (descriptor != null) {
						found.putIfAbsent(descriptor.getPluginId(), descriptor);
					}
				} catch (Exception e) {
					LOG.log(Level.WARNING, "Cannot read plug-in descriptor " + url, e);
				}
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Cannot list plug-in descriptors", e);
		}
		PluginId terminal = PluginId.getId(TERMINAL_ID);
		if (!found.containsKey(terminal) && loader.getResource(TERMINAL_CLASS.replace('.', '/') + ".class") != null) {
			found.put(terminal, new IdeaPluginDescriptorImpl(terminal, "Terminal",
					com.intellij.openapi.application.ApplicationInfo.getInstance().getFullVersion(), null, null));
		}
		List<IdeaPluginDescriptor> list = new ArrayList<>(found.values());
		return list.toArray(new IdeaPluginDescriptor[0]);
	}

	private static IdeaPluginDescriptor read(URL url) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document xml;
		try (InputStream in = url.openStream()) {
			xml = factory.newDocumentBuilder().parse(in);
		}
		Element root = xml.getDocumentElement();
		String id = childText(root, "id");
		String name = childText(root, "name");
		if (id == null) {
			id = name;
		}
		if (id == null) {
			return null;
		}
		return new IdeaPluginDescriptorImpl(PluginId.getId(id), name != null ? name : id, childText(root, "version"),
				childText(root, "vendor"), url);
	}

	private static String childText(Element parent, String tag) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element && tag.equals(node.getNodeName())) {
				return node.getTextContent().trim();
			}
		}
		return null;
	}
}
