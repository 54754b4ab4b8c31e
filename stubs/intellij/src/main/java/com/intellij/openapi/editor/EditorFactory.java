// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Creates and releases editors, keeps the list of live ones and tells its listeners. */
public class EditorFactory {
	/**
	 * This stub keeps one static instance, created when the class loads, where the platform gets
	 * EditorFactory as an application service.
	 */
	private static final EditorFactory INSTANCE = new EditorFactory();

	private final List<Editor> editors = new CopyOnWriteArrayList<>();
	private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();

	protected EditorFactory() {
	}

	public static EditorFactory getInstance() {
		return INSTANCE;
	}

	public Document createDocument(CharSequence text) {
		return new DocumentImpl(text);
	}

	public Editor createEditor(Document document) {
		return createEditor(document, null, null, false);
	}

	public Editor createEditor(Document document, Project project) {
		return createEditor(document, project, null, false);
	}

	public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer) {
		EditorImpl editor = new EditorImpl(document, project, file, isViewer);
		editors.add(editor);
		EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
		for (EditorFactoryListener listener : listeners) {
			listener.editorCreated(event);
		}
		return editor;
	}

	public Editor createViewer(Document document, Project project) {
		return createEditor(document, project, null, true);
	}

	public void releaseEditor(Editor editor) {
		if (!editors.remove(editor)) {
			return;
		}
		EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
		for (EditorFactoryListener listener : listeners) {
			listener.editorReleased(event);
		}
		if (editor instanceof EditorImpl) {
			((EditorImpl) editor).release();
		}
	}

	public Editor[] getAllEditors() {
		return editors.toArray(new Editor[0]);
	}

	public Editor[] getEditors(Document document) {
		return getEditors(document, null);
	}

	/** The live editors of the document (of the project too, when one is given). */
	public Editor[] getEditors(Document document, Project project) {
		List<Editor> result = new ArrayList<>();
		for (Editor editor : editors) {
			if (editor.getDocument() == document && (project == null || project.equals(editor.getProject()))) {
				result.add(editor);
			}
		}
		return result.toArray(new Editor[0]);
	}

	/** The listener is removed when parentDisposable is disposed. */
	public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
		listeners.add(listener);
		Disposer.register(parentDisposable, () -> listeners.remove(listener));
	}
}
