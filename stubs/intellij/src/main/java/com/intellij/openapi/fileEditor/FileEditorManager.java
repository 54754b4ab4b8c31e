// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileEditor.impl.EditorsSplitters;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The open files of a project, one tab each, in a Swing panel (getComponent: an EditorsSplitters
 * holding a JPanel with a JTabbedPane; no window is created). A file is opened with the editors of
 * every provider that accepts it (several editors share the file's tab as sub-tabs). Opening,
 * closing and tab selection are published on the project's message bus
 * (FileEditorManagerListener.FILE_EDITOR_MANAGER and its Before topic).
 */
public class FileEditorManager {
	private static final Map<Project, FileEditorManager> managers = new WeakHashMap<>();

	private final Project project;
	private final Map<VirtualFile, OpenedFile> opened = new LinkedHashMap<>();
	private VirtualFile selectedFile;
	private EditorsSplitters splitters;
	private JTabbedPane tabs;
	private boolean updatingTabs;

	private static final class OpenedFile {
		final VirtualFile file;
		final FileEditorProvider[] providers;
		final FileEditor[] editors;
		final JComponent component;
		int selectedEditor;

		OpenedFile(VirtualFile file, FileEditorProvider[] providers, FileEditor[] editors, JComponent component) {
			this.file = file;
			this.providers = providers;
			this.editors = editors;
			this.component = component;
		}
	}

	protected FileEditorManager(Project project) {
		this.project = project;
	}

	public static FileEditorManager getInstance(Project project) {
		synchronized (managers) {
			return managers.computeIfAbsent(project, FileEditorManager::new);
		}
	}

	public Project getProject() {
		return project;
	}

	/** The panel with the tabs of the open files. */
	public synchronized JComponent getComponent() {
		if (splitters == null) {
			splitters = new EditorsSplitters();
			JPanel editorsPanel = new JPanel(new BorderLayout());
			tabs = new JTabbedPane();
			tabs.addChangeListener(e -> {
				if (!updatingTabs) {
					int index = tabs.getSelectedIndex();
					if (index >= 0 && index < opened.size()) {
						setSelectedFile(new ArrayList<>(opened.keySet()).get(index));
					}
				}
			});
			editorsPanel.add(tabs, BorderLayout.CENTER);
			splitters.add(editorsPanel, BorderLayout.CENTER);
		}
		return splitters;
	}

	/** Opens the file (or selects it when open) and returns its editors; none when no provider accepts it. */
	public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
		OpenedFile entry;
		synchronized (this) {
			entry = opened.get(file);
		}
		if (entry == null) {
			FileEditorProvider[] providers = FileEditorProviderManager.getInstance().getProviders(project, file);
			if (providers.length == 0) {
				return new FileEditor[0];
			}
			project.getMessageBus().syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
					.beforeFileOpened(this, file);
			FileEditor[] editors = new FileEditor[providers.length];
			for (int i = 0; i < providers.length; i++) {
				editors[i] = providers[i].createEditor(project, file);
			}
			entry = new OpenedFile(file, providers, editors, tabComponent(editors));
			synchronized (this) {
				getComponent();
				opened.put(file, entry);
				updatingTabs = true;
				try {
					tabs.addTab(file.getName(), entry.component);
				} finally {
					updatingTabs = false;
				}
			}
			project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
		}
		setSelectedFile(file);
		if (focusEditor) {
			JComponent focus = entry.editors[entry.selectedEditor].getPreferredFocusedComponent();
			if (focus != null) {
				focus.requestFocusInWindow();
			}
		}
		return entry.editors.clone();
	}

	private JComponent tabComponent(FileEditor[] editors) {
		if (editors.length == 1) {
			return editors[0].getComponent();
		}
		JTabbedPane editorTabs = new JTabbedPane(JTabbedPane.BOTTOM);
		for (FileEditor editor : editors) {
			editorTabs.addTab(editor.getName(), editor.getComponent());
		}
		return editorTabs;
	}

	/** Opens the descriptor's file and moves the caret of its text editor to the descriptor's position. */
	public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
		FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
		for (FileEditor editor : editors) {
			if (editor instanceof TextEditor) {
				navigate(((TextEditor) editor).getEditor(), descriptor);
			}
		}
		return Arrays.asList(editors);
	}

	private static void navigate(Editor editor, OpenFileDescriptor descriptor) {
		CaretModel caretModel = editor.getCaretModel();
		if (descriptor.getOffset() >= 0) {
			caretModel.moveToOffset(descriptor.getOffset());
		} else if (descriptor.getLine() >= 0) {
			caretModel.moveToLogicalPosition(new LogicalPosition(descriptor.getLine(), Math.max(0, descriptor.getColumn())));
		} else {
			return;
		}
		editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
	}

	/** Closes the file's tab and disposes its editors; another open file becomes selected if it was. */
	public void closeFile(VirtualFile file) {
		OpenedFile entry;
		synchronized (this) {
			entry = opened.get(file);
		}
		if (entry == null) {
			return;
		}
		project.getMessageBus().syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
				.beforeFileClosed(this, file);
		VirtualFile next = null;
		synchronized (this) {
			opened.remove(file);
			updatingTabs = true;
			try {
				tabs.remove(entry.component);
			} finally {
				updatingTabs = false;
			}
			for (VirtualFile other : opened.keySet()) {
				next = other;
			}
		}
		if (file.equals(selectedFile)) {
			changeSelection(entry, next);
		}
		for (int i = 0; i < entry.editors.length; i++) {
			entry.providers[i].disposeEditor(entry.editors[i]);
		}
		project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
	}

	private void setSelectedFile(VirtualFile file) {
		OpenedFile oldEntry;
		synchronized (this) {
			if (file.equals(selectedFile) || !opened.containsKey(file)) {
				return;
			}
			oldEntry = selectedFile == null ? null : opened.get(selectedFile);
		}
		changeSelection(oldEntry, file);
	}

	private void changeSelection(OpenedFile oldEntry, VirtualFile newFile) {
		FileEditor oldEditor = oldEntry == null ? null : oldEntry.editors[oldEntry.selectedEditor];
		VirtualFile oldFile = oldEntry == null ? null : oldEntry.file;
		OpenedFile newEntry;
		synchronized (this) {
			selectedFile = newFile;
			newEntry = newFile == null ? null : opened.get(newFile);
			if (newEntry != null) {
				updatingTabs = true;
				try {
					tabs.setSelectedComponent(newEntry.component);
				} finally {
					updatingTabs = false;
				}
			}
		}
		FileEditor newEditor = newEntry == null ? null : newEntry.editors[newEntry.selectedEditor];
		if (oldEditor != null) {
			oldEditor.deselectNotify();
		}
		if (newEditor != null) {
			newEditor.selectNotify();
		}
		project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
				.selectionChanged(new FileEditorManagerEvent(this, oldFile, oldEditor, newFile, newEditor));
	}

	public synchronized boolean isFileOpen(VirtualFile file) {
		return opened.containsKey(file);
	}

	public synchronized VirtualFile[] getOpenFiles() {
		return opened.keySet().toArray(new VirtualFile[0]);
	}

	/**
	 * At most one file is selected here, unlike the platform, where each split editor window has
	 * its own selected file.
	 */
	public synchronized VirtualFile[] getSelectedFiles() {
		return selectedFile == null ? new VirtualFile[0] : new VirtualFile[] { selectedFile };
	}

	/** The selected editor of the selected file, or null. */
	public synchronized FileEditor getSelectedEditor() {
		return selectedFile == null ? null : getSelectedEditor(selectedFile);
	}

	public synchronized FileEditor getSelectedEditor(VirtualFile file) {
		OpenedFile entry = opened.get(file);
		return entry == null ? null : entry.editors[entry.selectedEditor];
	}

	/** The Editor of the selected file's text editor, when that is the selected one; else null. */
	public synchronized Editor getSelectedTextEditor() {
		FileEditor editor = getSelectedEditor();
		return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
	}

	public synchronized FileEditor[] getEditors(VirtualFile file) {
		OpenedFile entry = opened.get(file);
		return entry == null ? new FileEditor[0] : entry.editors.clone();
	}

	public synchronized FileEditor[] getAllEditors(VirtualFile file) {
		return getEditors(file);
	}
}
