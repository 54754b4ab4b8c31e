package com.privavik.codetogether.idetoide.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.util.RecentProjectsManagerWrapper;
import com.privavik.codetogether.util.IntelliJVersion;
import com.google.common.io.ByteStreams;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ProjectFileHandler {

	/**
	 * Line added to `modules.xml` for each module; both `%folder-name%` placeholders are replaced
	 * by the root name, so "app" gives `$PROJECT_DIR$/app/app.iml`.
	 */
	private static final String MODULES_ENTRY = "<module fileurl=\"file://$PROJECT_DIR$/%folder-name%/%folder-name%.iml\" filepath=\"$PROJECT_DIR$/%folder-name%/%folder-name%.iml\" />";
	/**
	 * Name of the project directory created inside each per-call UUID folder.
	 */
	private static final String PROJECT_NAME = "CodeTogether";

	private final String session;
	/**
	 * Null until `create` returns; if `doCreate` throws, the previous value is kept.
	 */
	private File projectRoot;

	public ProjectFileHandler(String session) {
		this.session = session;
	}

	public File create(String sessionId, String[] rootNames) throws IOException, URISyntaxException {
		projectRoot = doCreate(sessionId, rootNames);
		return projectRoot;
	}

	public String getPath() {
		if (projectRoot == null) {
			throw new IllegalStateException("Project root has not been created yet. Call create(FileStat) method first");
		}

		return projectRoot.getAbsolutePath();
	}

	public Path toPath() {
		return projectRoot.toPath();
	}

	/**
	 * Does nothing before `create`. If the recursive delete throws, the recent-projects entry is
	 * not removed, because control jumps to the catch, and the error is only logged.
	 */
	public void delete() {
		if (projectRoot == null) {
			return;
		}

		File rootParent = projectRoot.getParentFile();
		try {
			// Deletes the parent, the random UUID folder made for this project, so nothing of this
			// call's layout is left behind.
			MoreFiles.deleteRecursively(rootParent.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
			RecentProjectsManagerWrapper.removePath(projectRoot.getAbsolutePath());
		} catch (IOException e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Adds a module folder and `.iml` under the existing root. When the `.iml` already exists
	 * nothing is written and the same path is returned, so repeated calls with one name are
	 * harmless. `modules.xml` is not changed here.
	 */
	@NotNull
	public String createNewModule(String name) throws IOException, URISyntaxException {
		File moduleRoot = resolveInside(projectRoot, name);
		File imlFile = resolveInside(moduleRoot, name + ".iml");
		if (!imlFile.exists()) {
			moduleRoot.mkdir();
			String imlContent = readTemplate("templates/project/module/descriptor.iml.template");
			// `replaceFirst` reads its pattern as a regex and its replacement with `$` and `\` as
			// specials; `quoteReplacement` keeps the URI literal. Only the first placeholder is
			// filled.
			imlContent = imlContent.replaceFirst("%folder-uri%", Matcher.quoteReplacement(getSessionUri(name)));
			setContent(imlFile, imlContent);
		}

		return imlFile.getAbsolutePath();
	}

	/**
	 * Order matters: the root and `.idea` must exist before the templates are written into them,
	 * and module entries are gathered in the loop before `modules.xml` is written once at the end.
	 */
	private File doCreate(String sessionId, String[] rootNames) throws IOException, URISyntaxException {
		File projectRoot = createProjectRootInHome();

		File ideaDir = new File(projectRoot, ".idea"); //$NON-NLS-1$
		// `mkdir` fails if `.idea` already exists, but the root was just created under a fresh
		// UUID.
		if (!ideaDir.mkdir()) {
			throw new IOException("Cannot create a .idea directory:" + ideaDir.getAbsolutePath());
		}

		copyToFile("templates/project/idea/misc.xml.template", new File(ideaDir, "misc.xml"));

		String modulesContent = readTemplate("templates/project/idea/modules.xml.template");
		StringBuilder moduleEntries = new StringBuilder();
		// A null name is skipped entirely: no `modules.xml` entry, folder or `.iml`.
		for (String name : rootNames) {
			if (name == null) {
				continue;
			}

			// The name is inserted literally, so a "$" or "\" in a root name is kept as is.
			String moduleEntry = MODULES_ENTRY.replace("%folder-name%", name);
			moduleEntries.append(moduleEntry);
			moduleEntries.append("\n");

			// Rejects names that resolve outside the root, such as "../x", or onto the root
			// itself, such as "." or "".
			File moduleRoot = resolveInside(projectRoot, name);
			// A name repeated in `rootNames` finds the folder made for its first occurrence and
			// aborts with an `IOException`; files written so far stay on disk.
			if (moduleRoot.exists()) {
				throw new IOException("Module '" + name
						+ "' already exists. Project creation failed due to duplicated module names.");
			}

			if (!moduleRoot.mkdir()) {
				throw new IOException("Cannot create a module root directory:" + moduleRoot.getAbsolutePath());
			}

			String imlContent = readTemplate("templates/project/module/descriptor.iml.template");
			imlContent = imlContent.replaceFirst("%folder-uri%", Matcher.quoteReplacement(getSessionUri(name)));
			setContent(resolveInside(moduleRoot, name + ".iml"), imlContent);
		}

		// Plain `replace`, not a regex, so all module lines are inserted literally at `%modules%`;
		// with no usable names the placeholder becomes empty.
		modulesContent = modulesContent.replace("%modules%", moduleEntries.toString());
		setContent(new File(ideaDir, "modules.xml"), modulesContent);

		if (shouldCreateProjectWorkspaceFile()) {
			// For example, sessionId "42" gives projectId "codetogether42" and a second copy at
			// `<config>/workspace/codetogether42.xml`.
			String projectId = "codetogether" + sessionId;
			String path = FileUtil.toSystemIndependentName(PathManager.getConfigPath()) + "/workspace";
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}

			String workspaceContent = readTemplate("templates/project/idea/workspace.xml.template");
			workspaceContent = workspaceContent.replaceFirst("%project-id%", projectId);

			setContent(new File(ideaDir, "workspace.xml"), workspaceContent);

			// The same workspace content goes both into the project's `.idea` folder and into the
			// IDE config's workspace folder, under the project id.
			setContent(new File(path, projectId + ".xml"), workspaceContent);
		} else {
			// Older builds get a fixed workspace template copied byte for byte, with no project
			// id.
			copyToFile("templates/project/idea/workspace_old.xml.template", new File(ideaDir, "workspace.xml"));
		}

		return projectRoot;
	}

	private File createProjectRootInTemp() throws IOException {
		java.nio.file.Path parentTemp = Files.createTempDirectory("ct-session"); //$NON-NLS-1$
		File projectRoot = new File(parentTemp.toFile(), session);
		if (!projectRoot.mkdir()) {
			throw new IOException("Cannot create a project root directory:" + projectRoot.getAbsolutePath());
		}
		return projectRoot;
	}

	/**
	 * Returns `~/.codetogether/intellij`, creating it when missing. Both `createProjectRootInHome`
	 * and `setupTrust` use it, so the trusted path covers every session project beneath it.
	 */
	private File createRootSessionFolder() throws IOException {
		String home = System.getProperty("user.home"); //$NON-NLS-1$
		File codetogetherBase = new File(home, ".codetogether/intellij/"); //$NON-NLS-1$
		if (!codetogetherBase.exists() && !codetogetherBase.mkdirs()) {
			throw new IOException("Cannot create a .codetogether/sessions directory:" + codetogetherBase.getAbsolutePath());
		}
		return codetogetherBase;
	}

	/**
	 * Looks up the trusted-paths settings class under two names, gets its application service
	 * through a reflective `getService` call, and adds the base folder. Reflection and IO failures
	 * are logged; if neither class name loads, the method returns quietly.
	 */
	public void setupTrust() {
		try {
			Class c;
			try {
				c = Project.class.getClassLoader().loadClass("com.intellij.ide.impl.TrustedPathsSettings"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				c = Project.class.getClassLoader()
						.loadClass("com.intellij.ide.impl.TrustedHosts.TrustedPathsSettings"); //$NON-NLS-1$
			}

			Application app = ApplicationManager.getApplication();
			Method m = app.getClass().getMethod("getService", Class.class); //$NON-NLS-1$
			Object s = m.invoke(app, c);

			Method get = c.getMethod("getTrustedPaths"); //$NON-NLS-1$
			String basePath = createRootSessionFolder().getAbsolutePath();

			List<String> paths = (List<String>) get.invoke(s);
			// The membership check keeps repeated calls from adding the same path twice.
			if (!paths.contains(basePath)) {
				Method add = c.getMethod("addTrustedPath", String.class); //$NON-NLS-1$
				add.invoke(s, basePath);
			}
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IOException
				| ClassCastException e) {
			CodeTogetherCore.log(
					"Unable to activate trusted state for CodeTogether client project; CodeTogether does not execute locally the remote source code as invocations happen on the remote system", //$NON-NLS-1$
					e);
		} catch (ClassNotFoundException e) {
			// no trusted paths settings class available; ignored silently
		}

	}

	/**
	 * Each call makes a new random UUID folder, so the project directory is normally new. If an
	 * old one exists and cannot be deleted, the error is logged and the following `mkdir` fails
	 * with an `IOException`.
	 */
	private File createProjectRootInHome() throws IOException {
		File codetogetherBase = createRootSessionFolder();

		File codetogetherRoot = new File(codetogetherBase, session + "/" + UUID.randomUUID());
		if (!codetogetherRoot.exists() && !codetogetherRoot.mkdirs()) {
			throw new IOException("Cannot create a .codetogether/sessions directory:" + codetogetherRoot.getAbsolutePath());
		}

		File projectRoot = new File(codetogetherRoot, PROJECT_NAME);
		if (projectRoot.exists()) {
			try {
				MoreFiles.deleteRecursively(projectRoot.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
			} catch (IOException e) {
				CodeTogetherCore.log(e);
			}
		}

		if (!projectRoot.mkdir()) {
			throw new IOException("Cannot create a project root directory:" + projectRoot.getAbsolutePath());
		}
		return projectRoot;
	}

	/**
	 * Lines are joined with "\n", so CRLF line endings become LF and any trailing newline is
	 * dropped; a missing resource becomes an `IOException`.
	 */
	private String readTemplate(String templatePath) throws IOException {
		InputStream stream = getClass().getClassLoader().getResourceAsStream(templatePath);
		if (stream == null) {
			throw new IOException("Cannot read a template:" + templatePath);
		}
		InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
		return new BufferedReader(reader).lines().collect(Collectors.joining("\n")); //$NON-NLS-1$
	}

	/**
	 * Copies the resource bytes unchanged, with no placeholder substitution, overwriting any
	 * existing target.
	 */
	private void copyToFile(String templatePath, File target) throws IOException {

		InputStream stream = getClass().getClassLoader().getResourceAsStream(templatePath);
		if (stream == null) {
			throw new IOException("Cannot read a template:" + templatePath);
		}

		// Reads the whole stream, so the copy holds the full template.
		byte[] buffer = ByteStreams.toByteArray(stream);

		if (!target.exists() && !target.createNewFile()) {
			throw new IOException("Cannot create a file: " + target.getAbsolutePath());
		}

		Files.write(target.toPath(), buffer);
	}

	private String getNameFromUri(String uri) throws URISyntaxException {
		URI sessionUri = new URI(uri);
		String decodedSessionUri = sessionUri.getSchemeSpecificPart().substring(1);
		int lastSlash = decodedSessionUri.lastIndexOf('/');
		return decodedSessionUri.substring(lastSlash + 1);
	}

	/**
	 * Checks the normalized absolute path, but returns a `File` built from the raw child. For
	 * example, base "/p" with "a" gives "/p/a" and passes, "../b" normalizes to "/b" and is
	 * rejected, and "." equals "/p" and is rejected.
	 */
	private File resolveInside(File base, String child) throws IOException {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path resolved = basePath.resolve(child).normalize();
		if (!resolved.startsWith(basePath) || resolved.equals(basePath)) {
			throw new IOException("Invalid module name: " + child);
		}
		return new File(base, child);
	}

	private String getSessionUri(String name) {
		return "ctfile:///" + session + "/" + name;
	}

	/**
	 * Creates the file if needed, then replaces its whole content with the UTF-8 bytes of the
	 * string.
	 */
	private void setContent(File file, String content) throws IOException {
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Cannot create a file: " + file.getAbsolutePath());
		}

		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Chooses which workspace layout `doCreate` writes, using `IntelliJVersion.isOrGreaterThan`
	 * with fixed build numbers.
	 */
	private boolean shouldCreateProjectWorkspaceFile() {
		return IntelliJVersion.isOrGreaterThan(203, 5981, 155, 2020, 3, 0);
	}
}
