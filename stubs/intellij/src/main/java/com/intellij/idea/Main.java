// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The launcher: plays the host's part and no more. It reads META-INF/plugin.xml from the classpath, registers what it
// declares, opens a folder as a project, shows a plain main window with the tool windows (unless headless) and reads
// typed commands on standard input to act as the user.
package com.intellij.idea;

import com.intellij.execution.impl.CommandConfigurationType;
import com.intellij.execution.impl.CommandTestConfigurationType;
import com.intellij.execution.lineMarker.RunLineMarkerProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.ide.DataManager;
import com.intellij.notification.NotificationGroup;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.intellij.openapi.ui.DialogWrapper;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.psi.impl.source.TextSymbolContributor;
import com.intellij.ui.content.Content;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the IDE from a terminal, unlike the platform's launcher. loadPlugin registers the
 * descriptor's actions, extensions and project components once per process, then adds a listener
 * so that each project opened afterwards gets its tool windows and, when not headless, its frame,
 * later on the Swing thread. The toolWindows list holds pairs, an id followed by its factory class
 * name, and showProject reads it two at a time. runCommands then turns each input line into a user
 * action on the project in front, doing Swing work through onUiThread.
 */
public class Main {
	/** Extension points the stand-in's own registries read from plugin.xml themselves. */
	private static final List<String> READ_BY_THEIR_REGISTRY = List.of("virtualFileSystem", "fileEditorProvider",
			"fileDocumentSynchronizationVetoer");
	/** Tool windows of the plug-ins the descriptor depends on (the terminal plug-in). */
	private static final String TERMINAL_FACTORY = "org.jetbrains.plugins.terminal.TerminalToolWindowFactory";

	private static boolean pluginLoaded;
	private static final List<String> toolWindows = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		// Exactly one argument, the project folder, is accepted; any other count exits with status
		// 2, unlike the platform, which also starts with none.
		if (args.length != 1) {
			System.err.println("usage: com.intellij.idea.Main <projectDir>");
			System.exit(2);
		}
		Project project = openProject(Paths.get(args[0]));
		System.out.println("Opened " + project.getBasePath() + " (type help for the commands)");
		runCommands(project, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
		System.exit(0);
	}

	/** Loads the plug-in (once) and opens the folder as a project, with its tool windows and main window. */
	public static synchronized Project openProject(Path folder) throws Exception {
		loadPlugin();
		Project project = ProjectManagerImpl.getInstanceImpl().openProject(folder.toAbsolutePath().normalize());
		onUiThread(() -> {
		}); // its window is shown by then (projectOpened below)
		return project;
	}

	/** Every project that opens (also one the plug-in opens) gets the tool windows and a main window. */
	private static void showProject(Project project) {
		if (project.isDisposed()) {
			return;
		}
		ToolWindowManager manager = ToolWindowManager.getInstance(project);
		for (int i = 0; i < toolWindows.size(); i += 2) {
			manager.registerToolWindow(toolWindows.get(i), (ToolWindowFactory) newInstance(toolWindows.get(i + 1)));
		}
		if (!GraphicsEnvironment.isHeadless()) {
			WindowManager.getInstance().getFrame(project).setVisible(true);
		}
	}

	/** Reads META-INF/plugin.xml from the classpath and registers what it declares, once per process. */
	public static synchronized void loadPlugin() throws Exception {
		if (pluginLoaded) {
			return;
		}
		pluginLoaded = true;
		ApplicationManager.getApplication();
		// the host's own run configuration kind and its runner
		ExtensionPointName.registerExtension("com.intellij.configurationType", new CommandConfigurationType());
		ExtensionPointName.registerExtension("com.intellij.programRunner", new CommandConfigurationType.Runner());
		// the host's own plain test kind (shell test functions), its producer and its "Run Test" gutter mark
		ExtensionPointName.registerExtension("com.intellij.configurationType", CommandTestConfigurationType.INSTANCE);
		ExtensionPointName.registerExtension("com.intellij.runConfigurationProducer", new CommandTestConfigurationType.Producer());
		RunLineMarkerProvider.CONTRIBUTORS.addExplicitExtension(Language.ANY, new CommandTestConfigurationType.Marker());
		// the host's own Go to Symbol, answered from the files' text
		ExtensionPointName.registerExtension("com.intellij.gotoSymbolContributor", new TextSymbolContributor());
		try (InputStream in = Main.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
			if (in == null) {
				throw new IllegalStateException("META-INF/plugin.xml is not on the classpath");
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Element section : children(root)) {
				switch (section.getTagName()) {
				case "actions":
					for (Element e : children(section)) {
						registerAction(e, null);
					}
					break;
				case "extensions":
					String ns = section.getAttribute("defaultExtensionNs");
					for (Element e : children(section)) {
						registerExtension(ns, e);
					}
					break;
				case "project-components":
					for (Element component : children(section)) {
						for (Element c : children(component)) {
							if (c.getTagName().equals("implementation-class")) {
								ProjectManagerImpl.registerProjectComponent(Class.forName(c.getTextContent().trim()));
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
		toolWindows.add("Terminal");
		toolWindows.add(TERMINAL_FACTORY);
		ProjectManagerImpl.getInstanceImpl().addProjectManagerListener(new ProjectManagerListener() {
			@Override
			public void projectOpened(Project project) {
				SwingUtilities.invokeLater(() -> showProject(project));
			}
		});
	}

	private static void registerExtension(String ns, Element e) throws Exception {
		String tag = e.getTagName();
		if (READ_BY_THEIR_REGISTRY.contains(tag) || e.hasAttribute("language")) {
			return; // the stand-in's registries (file systems, editors, vetoers, language extensions) read these
		}
		switch (tag) {
		// Only id and factoryClass are kept; anchor and the other attributes the platform reads
		// are ignored.
		case "toolWindow":
			toolWindows.add(e.getAttribute("id"));
			toolWindows.add(e.getAttribute("factoryClass"));
			break;
		// Only the instance attribute is read; the platform also accepts a provider attribute and
		// a parentId, which are ignored here.
		case "applicationConfigurable":
			String instance = e.getAttribute("instance");
			ShowSettingsUtil.getInstance().registerConfigurable(e.getAttribute("id"), e.getAttribute("displayName"),
					() -> (Configurable) newInstance(instance));
			break;
		// Only the id is kept; displayType and the other attributes the platform reads are
		// dropped.
		case "notificationGroup":
			new NotificationGroup(e.getAttribute("id"));
			break;
		default:
			// Only the implementation attribute is read, and the object is built at once with its
			// no-argument constructor. Entries that name their class otherwise, such as services
			// with serviceImplementation, are skipped, whereas the platform registers them and
			// creates extensions lazily.
			if (e.hasAttribute("implementation")) {
				ExtensionPointName.registerExtension(ns + "." + tag, newInstance(e.getAttribute("implementation")));
			}
			break;
		}
	}

	private static void registerAction(Element e, DefaultActionGroup parent) throws Exception {
		ActionManager manager = ActionManager.getInstance();
		String tag = e.getTagName();
		if (!tag.equals("action") && !tag.equals("group")) {
			return;
		}
		String id = e.getAttribute("id");
		AnAction action;
		if (e.hasAttribute("class")) {
			// The action class is instantiated at once; the platform keeps lightweight stubs until
			// an action is first used.
			action = (AnAction) newInstance(e.getAttribute("class"));
		} else {
			DefaultActionGroup group = new DefaultActionGroup();
			group.setPopup(Boolean.parseBoolean(e.getAttribute("popup")));
			action = group;
		}
		// Only text reaches the presentation; description and icon attributes are not read, unlike
		// the platform.
		if (e.hasAttribute("text")) {
			action.getTemplatePresentation().setText(e.getAttribute("text"));
		}
		if ("true".equals(e.getAttribute("overrides")) && manager.getAction(id) != null) {
			manager.replaceAction(id, action);
		} else {
			manager.registerAction(id, action);
		}
		if (parent != null) {
			parent.add(action);
		}
		for (Element child : children(e)) {
			// A group-id not yet registered gets a new empty group, so descriptor order does not
			// matter. anchor is not read, so the action is always appended at the end, where the
			// platform honours first, last, before and after.
			if (child.getTagName().equals("add-to-group")) {
				String groupId = child.getAttribute("group-id");
				AnAction group = manager.getAction(groupId);
				if (group == null) {
					group = new DefaultActionGroup();
					manager.registerAction(groupId, group);
				}
				if (group instanceof DefaultActionGroup) {
					((DefaultActionGroup) group).add(action);
				}
			} else if (action instanceof DefaultActionGroup) {
				registerAction(child, (DefaultActionGroup) action);
			}
		}
	}

	/** Reads commands until quit or the end of input; answers on out. */
	public static void runCommands(Project launched, Reader input, PrintStream out) throws Exception {
		BufferedReader in = new BufferedReader(input);
		List<Project> before = List.of(ProjectManagerImpl.getInstanceImpl().getOpenProjects());
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			Project project = inFront(launched, before);
			String[] words = line.split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			try {
				switch (words[0]) {
				case "help":
					out.println("actions | action <id> | dialogs | notifications | press <button text> | window <tool window id> | clipboard"
							+ " | open <path or url>"
							+ " | type <text> | select <start> <end> | save | print | lookup [item] | quit");
					break;
				case "actions":
					listActions(project, out);
					break;
				case "action":
					// on its own thread: the action may show a modal dialog, which the next commands answer
					Thread run = new Thread(() -> {
						boolean performed = ActionManager.getInstance().performAction(arg, dataContext(project), "Launcher");
						out.println(performed ? "performed " + arg : "not performed (unknown, hidden or disabled): " + arg);
					}, "launcher action " + arg);
					run.setDaemon(true);
					run.start();
					// Waits at most two seconds so that an action showing a modal dialog does not
					// stop the loop; a slower action prints its answer later, between the answers
					// of the next commands.
					run.join(2000);
					break;
				case "dialogs":
					onUiThread(() -> DialogWrapper.getOpenDialogs().forEach(d -> out.println(
							d.getTitle() + "\t" + buttons(d.getWindow()).stream().map(AbstractButton::getText).collect(Collectors.toList()))));
					break;
				case "notifications":
					onUiThread(() -> notificationPanels().forEach(panel -> {
						for (Component row : panel.getComponents()) {
							out.println(((JLabel) ((Container) row).getComponent(0)).getText().replaceAll("<[^>]*>", " ").trim()
									+ "\t" + buttons(row).stream().map(AbstractButton::getText).collect(Collectors.toList()));
						}
					}));
					break;
				case "press":
					press(arg, out);
					break;
				case "window":
					printWindow(project, arg, out);
					break;
				case "clipboard":
					out.println(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
					break;
				case "open":
					open(project, arg, out);
					break;
				case "type":
					editDocument(project, out, editor -> {
						int offset = editor.getCaretModel().getOffset();
						String text = arg.replace("\\n", "\n").replace("\\t", "\t");
						editor.getDocument().insertString(offset, text);
						editor.getCaretModel().moveToOffset(offset + text.length());
					});
					break;
				case "select":
					String[] range = arg.split("\\s+");
					editDocument(project, out, editor -> {
						int start = Integer.parseInt(range[0]);
						int end = Integer.parseInt(range[1]);
						editor.getSelectionModel().setSelection(start, end);
						editor.getCaretModel().moveToOffset(end);
					});
					break;
				case "save":
					withEditor(project, out, editor -> {
						ActionManager.getInstance().performAction("SaveAll", dataContext(project), "Launcher");
						out.println("saved");
					});
					break;
				case "lookup":
					onUiThread(() -> {
						com.intellij.codeInsight.lookup.impl.LookupImpl lookup = (com.intellij.codeInsight.lookup.impl.LookupImpl)
								com.intellij.codeInsight.lookup.LookupManager.getInstance(project).getActiveLookup();
						if (lookup == null) {
							out.println("no completion list");
						} else if (arg.isEmpty()) {
							lookup.getItems().forEach(item -> out.println(item.getLookupString()));
						} else {
							lookup.getItems().stream().filter(item -> item.getLookupString().equals(arg)).findFirst()
									.ifPresentOrElse(item -> lookup.finishLookup('\n', item), () -> out.println("no item " + arg));
						}
					});
					break;
				case "print":
					withEditor(project, out, editor -> out.println(editor.getDocument().getText()));
					break;
				case "quit":
					onUiThread(() -> ProjectManagerImpl.getInstanceImpl().closeAndDispose(launched));
					out.println("bye");
					return;
				default:
					out.println("unknown command: " + words[0] + " (type help)");
				}
			} catch (Exception ex) {
				out.println("failed: " + ex);
			}
			out.flush();
		}
	}

	/** Commands act in the window in front: the newest project opened since they started (a joined session's), else this one. */
	private static Project inFront(Project launched, List<Project> before) {
		Project front = launched;
		for (Project open : ProjectManagerImpl.getInstanceImpl().getOpenProjects()) {
			if (!before.contains(open) && !open.isDisposed()) {
				front = open;
			}
		}
		return front;
	}

	private static void listActions(Project project, PrintStream out) throws Exception {
		ActionManager manager = ActionManager.getInstance();
		DataContext context = dataContext(project);
		for (String id : manager.getActionIdList("")) {
			AnAction action = manager.getAction(id);
			Presentation presentation = action.getTemplatePresentation().clone();
			onUiThread(() -> {
				try {
					action.update(new AnActionEvent(null, context, "Launcher", presentation, manager, 0));
				} catch (RuntimeException e) {
					presentation.setVisible(false);
				}
			});
			String text = presentation.getText() == null ? "" : presentation.getText();
			out.println(id + "\t" + text + (presentation.isVisible() && presentation.isEnabled() ? "" : "\t(hidden)"));
		}
	}

	private static void press(String text, PrintStream out) throws Exception {
		out.println(pressButton(text) ? "pressed " + text : "no enabled button " + text + " in the open dialogs");
	}

	/** Prints what a tool window shows: its labels, texts and tree rows, in order. */
	private static void printWindow(Project project, String id, PrintStream out) throws Exception {
		onUiThread(() -> {
			ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
			if (window == null) {
				out.println("no tool window " + id);
				return;
			}
			for (Content content : window.getContentManager().getContents()) {
				printComponent(content.getComponent(), out);
			}
		});
	}

	private static void printComponent(Component component, PrintStream out) {
		if (!component.isVisible()) {
			return;
		}
		String text = null;
		if (component instanceof JLabel) {
			text = ((JLabel) component).getText();
		} else if (component instanceof AbstractButton) {
			text = ((AbstractButton) component).getText();
		} else if (component instanceof JTextComponent) {
			text = ((JTextComponent) component).getText();
		} else if (component instanceof JTree) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount(); row++) {
				TreePath path = tree.getPathForRow(row);
				Object node = path.getLastPathComponent();
				boolean leaf = tree.getModel().isLeaf(node);
				// the row as its renderer paints it (a renderer may paint its own text), else the node's text
				java.awt.Rectangle bounds = tree.getRowBounds(row);
				String shown = PaintedText.of(tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false,
						tree.isExpanded(row), leaf, row, false), tree, bounds.width, bounds.height);
				out.println("  ".repeat(path.getPathCount() - 1) + (shown.isEmpty()
						? tree.convertValueToText(node, false, tree.isExpanded(row), leaf, row, false) : shown));
			}
		}
		if (text != null && !text.isBlank()) {
			out.println(text.replaceAll("<[^>]*>", " ").trim());
		}
		if (component instanceof Container && !(component instanceof JTree)) {
			for (Component child : ((Container) component).getComponents()) {
				printComponent(child, out);
			}
		}
	}

	/** Clicks the button (or radio button, check box) with that text in the open dialogs, newest first, then in the open message boxes, then in the shown notifications, as the user would; false if none. */
	public static boolean pressButton(String text) throws Exception {
		AbstractButton[] found = new AbstractButton[1];
		onUiThread(() -> {
			List<Component> places = new ArrayList<>();
			List<DialogWrapper> dialogs = DialogWrapper.getOpenDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				places.add(dialogs.get(i).getWindow());
			}
			// then the open message boxes (Messages: option panes, not dialog wrappers)
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window.isShowing() && contains(window, javax.swing.JOptionPane.class)) {
					places.add(window);
				}
			}
			// then the notifications the main windows show
			places.addAll(notificationPanels());
			for (Component place : places) {
				for (AbstractButton button : buttons(place)) {
					if (found[0] == null && text.equalsIgnoreCase(button.getText()) && button.isEnabled()) {
						found[0] = button;
					}
				}
			}
		});
		if (found[0] != null) {
			// Queued so that pressButton returns before the click runs; a click that opens a modal
			// dialog would otherwise not return until that dialog closes. True means a button was
			// found, not that its action finished.
			SwingUtilities.invokeLater(found[0]::doClick);
		}
		return found[0] != null;
	}

	/** The notification panels of the shown main windows. */
	private static List<Container> notificationPanels() {
		List<Container> panels = new ArrayList<>();
		for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
			if (frame instanceof IdeFrameImpl && frame.isShowing()) {
				panels.add(((IdeFrameImpl) frame).getNotificationsPanel());
			}
		}
		return panels;
	}

	private static boolean contains(Component component, Class<?> type) {
		if (type.isInstance(component)) {
			return true;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				if (contains(child, type)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<AbstractButton> buttons(Component component) {
		List<AbstractButton> result = new ArrayList<>();
		if (component instanceof AbstractButton) {
			result.add((AbstractButton) component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				result.addAll(buttons(child));
			}
		}
		return result;
	}

	private static void open(Project project, String target, PrintStream out) throws Exception {
		VirtualFile file;
		if (target.contains(":/")) {
			file = VirtualFileManager.getInstance().findFileByUrl(target);
		} else {
			Path path = Paths.get(project.getBasePath()).resolve(target).normalize();
			file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
		}
		if (file == null) {
			out.println("no such file: " + target);
			return;
		}
		onUiThread(() -> FileEditorManager.getInstance(project).openFile(file, true));
		out.println("opened " + file.getUrl());
	}

	private interface EditorWork {
		void run(Editor editor) throws Exception;
	}

	private static void editDocument(Project project, PrintStream out, EditorWork work) throws Exception {
		withEditor(project, out, editor -> WriteCommandAction.runWriteCommandAction(project, () -> {
			try {
				work.run(editor);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}));
	}

	private static void withEditor(Project project, PrintStream out, EditorWork work) throws Exception {
		Exception[] failure = new Exception[1];
		onUiThread(() -> {
			Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
			if (editor == null) {
				out.println("no open document (use open first)");
				return;
			}
			try {
				work.run(editor);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** The data context of an action performed in this project's window. */
	public static DataContext dataContext(Project project) {
		DataContext context = DataManager.getInstance().getDataContext();
		return dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : context.getData(dataId);
	}

	private static void onUiThread(Runnable runnable) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeAndWait(runnable);
		}
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
