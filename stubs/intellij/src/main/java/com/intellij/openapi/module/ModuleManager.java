// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.module;

import com.intellij.ProjectTopics;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jdom.JDOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The modules of a project. When the project folder has .idea/modules.xml, its modules are read
 * from the module files it lists (their content, excludeFolder and excludePattern entries);
 * otherwise the project has one module, named after the project, whose content root is the
 * project folder. The macros $PROJECT_DIR$ and $MODULE_DIR$ are expanded.
 */
public class ModuleManager {
	private static final Logger LOG = Logger.getLogger(ModuleManager.class.getName());

	private final Project project;
	private final List<Module> modules = new CopyOnWriteArrayList<>();

	public ModuleManager(Project project) {
		this.project = project;
		loadProjectModules();
	}

	public static ModuleManager getInstance(Project project) {
		return project.getService(ModuleManager.class);
	}

	public Module[] getModules() {
		return modules.toArray(new Module[0]);
	}

	public Module findModuleByName(String name) {
		for (Module module : modules) {
			if (module.getName().equals(name)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Reads the module file and adds its module (named after the file, without extension), then
	 * tells the project's bus: ProjectTopics.PROJECT_ROOTS (before and after) and ProjectTopics.MODULES.
	 */
	public Module loadModule(String filePath) throws IOException, JDOMException, ModuleWithNameAlreadyExists {
		ModuleRootListener roots = project.getMessageBus().syncPublisher(ProjectTopics.PROJECT_ROOTS);
		roots.beforeRootsChange(new ModuleRootEvent(project, false));
		Module module;
		try {
			module = readModule(filePath);
		} finally {
			roots.rootsChanged(new ModuleRootEvent(project, false));
		}
		project.getMessageBus().syncPublisher(ProjectTopics.MODULES).moduleAdded(project, module);
		return module;
	}

	private Module readModule(String filePath) throws IOException, JDOMException, ModuleWithNameAlreadyExists {
		synchronized (modules) {
			Path file = Paths.get(filePath).toAbsolutePath().normalize();
			String fileName = file.getFileName().toString();
			String name = fileName.endsWith(".iml") ? fileName.substring(0, fileName.length() - 4) : fileName;
			if (findModuleByName(name) != null) {
				throw new ModuleWithNameAlreadyExists(name);
			}
			if (!Files.isRegularFile(file)) {
				throw new IOException("No module file at " + file);
			}
			Document xml;
			try {
				xml = parse(file);
			} catch (Exception e) {
				throw new JDOMException("Cannot read module file " + file + ": " + e.getMessage(), e);
			}
			String moduleDir = toSystemIndependent(file.getParent());
			List<ContentEntry> entries = new ArrayList<>();
			// Only content roots, their excludeFolder URLs and their exclude patterns are read
			// from the module file in this stub; other entries, such as dependencies, are ignored,
			// unlike the platform, whose module model keeps them.
			NodeList contents = xml.getElementsByTagName("content");
			for (int i = 0; i < contents.getLength(); i++) {
				Element content = (Element) contents.item(i);
				List<String> excludeUrls = new ArrayList<>();
				NodeList excludes = content.getElementsByTagName("excludeFolder");
				for (int j = 0; j < excludes.getLength(); j++) {
					excludeUrls.add(expand(((Element) excludes.item(j)).getAttribute("url"), moduleDir));
				}
				List<String> patterns = new ArrayList<>();
				NodeList patternNodes = content.getElementsByTagName("excludePattern");
				for (int j = 0; j < patternNodes.getLength(); j++) {
					patterns.add(((Element) patternNodes.item(j)).getAttribute("pattern"));
				}
				entries.add(new ContentEntry(expand(content.getAttribute("url"), moduleDir), excludeUrls, patterns));
			}
			Module module = new ModuleImpl(name, project, toSystemIndependent(file), entries);
			modules.add(module);
			return module;
		}
	}

	private void loadProjectModules() {
		String base = project.getBasePath();
		if (base == null) {
			return;
		}
		Path modulesXml = Paths.get(base, ".idea", "modules.xml");
		if (Files.isRegularFile(modulesXml)) {
			try {
				NodeList entries = parse(modulesXml).getElementsByTagName("module");
				for (int i = 0; i < entries.getLength(); i++) {
					String path = ((Element) entries.item(i)).getAttribute("filepath");
					if (path.isEmpty()) {
						continue;
					}
					try {
						readModule(path.replace("$PROJECT_DIR$", base));
					} catch (Exception e) {
						LOG.log(Level.WARNING, "Cannot load module " + path + " of " + project, e);
					}
				}
				return;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Cannot read " + modulesXml + "; the project folder is its only module", e);
				modules.clear();
			}
		}
		// The single fallback module has no module file, so getModuleFilePath gives null for it.
		modules.add(new ModuleImpl(project.getName(), project, null,
				Collections.singletonList(new ContentEntry("file://" + base, Collections.emptyList(), Collections.emptyList()))));
	}

	private static Document parse(Path file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(file.toFile());
	}

	private String expand(String url, String moduleDir) {
		String base = project.getBasePath();
		String result = url.replace("$MODULE_DIR$", moduleDir);
		return base == null ? result : result.replace("$PROJECT_DIR$", base);
	}

	private static String toSystemIndependent(Path path) {
		return path.toString().replace(File.separatorChar, '/');
	}
}
