package com.privavik.codetogether.util;

import com.privavik.codetogether.services.EditingService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.LineSeparator;
import com.intellij.util.messages.MessageBusConnection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Host-side editor helpers: finding, opening, activating and closing the editors of a project,
 * selecting and reading selections as LSP ranges, saving and formatting, and the position and range
 * contexts of session URIs ("file:///&lt;session id&gt;/...") re-anchored on the host's live document.
 * Host analogue of {@link com.privavik.codetogether.idetoide.util.ClEditorUtils}.
 */
public class EditorUtils {

	public static final String UNIX_SEPARATOR = LineSeparator.LF.getSeparatorString();
	public static final String WIN_SEPARATOR = LineSeparator.CRLF.getSeparatorString();

	private static final List<CompletableFuture<FileEditor>> firstEditorWaiters = new ArrayList<>();
	private static final Map<Project, MessageBusConnection> firstEditorConnections = new HashMap<>();

	private EditorUtils() {
	}

	/**
	 * Tells which editor openings, activations, closings and scrolls the plug-in caused itself, so
	 * the editor listeners do not relay them back to the session as the user's own moves. Each mark
	 * lasts a short time window, as the host may deliver the resulting events a little later.
	 */
	public static class ActivationMonitor {

		private static final long ACTIVATION_WINDOW_MS = 750;
		private static final long CLOSE_WINDOW_MS = 750;
		private static final long SCROLL_WINDOW_MS = 1000;

		private final Map<VirtualFile, Long> activatingUntil = new ConcurrentHashMap<>();
		private final Map<VirtualFile, Long> closingUntil = new ConcurrentHashMap<>();
		private final Map<VirtualFile, Long> scrollingUntil = new ConcurrentHashMap<>();
		private final Map<VirtualFile, Long> lastAllowedActivation = new ConcurrentHashMap<>();

		public ActivationMonitor() {
		}

		/** The plug-in is about to scroll the file's editor. */
		public void scrollingFile(VirtualFile file) {
			mark(scrollingUntil, file, SCROLL_WINDOW_MS);
		}

		/** The plug-in is about to open or select the file's editor (which also moves its view). */
		void activatingFile(VirtualFile file) {
			mark(activatingUntil, file, ACTIVATION_WINDOW_MS);
			mark(scrollingUntil, file, SCROLL_WINDOW_MS);
		}

		/** The plug-in is about to close the file's editor. */
		void closingFile(VirtualFile file) {
			mark(closingUntil, file, CLOSE_WINDOW_MS);
		}

		/** The file's editor became selected in place of one the plug-in closed. */
		void selectedInstead(VirtualFile file) {
			mark(activatingUntil, file, ACTIVATION_WINDOW_MS);
		}

		/**
		 * Throttles activations the plug-in makes on its own: false when it was allowed to activate
		 * this file less than ms ago (so a user who switched away is not pulled back at once),
		 * otherwise true, counting from now.
		 */
		public boolean allowActivatingFile(VirtualFile file, int ms) {
			if (file == null)
				return false;
			long now = System.currentTimeMillis();
			Long last = lastAllowedActivation.get(file);
			if (last != null && now - last < ms)
				return false;
			lastAllowedActivation.put(file, now);
			return true;
		}

		public boolean shouldIgnoreClose(VirtualFile file) {
			return isMarked(closingUntil, file);
		}

		public boolean shouldIgnoreActivation(VirtualFile file) {
			return isMarked(activatingUntil, file);
		}

		public boolean shouldIgnoreScroll(VirtualFile file) {
			return isMarked(scrollingUntil, file);
		}

		private static void mark(Map<VirtualFile, Long> marks, VirtualFile file, long windowMs) {
			if (file != null)
				marks.put(file, System.currentTimeMillis() + windowMs);
		}

		private static boolean isMarked(Map<VirtualFile, Long> marks, VirtualFile file) {
			if (file == null)
				return false;
			Long until = marks.get(file);
			if (until == null)
				return false;
			if (System.currentTimeMillis() <= until)
				return true;
			marks.remove(file, until);
			return false;
		}
	}

	// ---- editors

	/** The file's text editor in the project: the selected one of its tab, else the first. */
	public static Optional<TextEditor> getPrimaryEditorFor(VirtualFile file, Project project) {
		if (file == null || project == null || project.isDisposed())
			return Optional.empty();
		FileEditorManager manager = FileEditorManager.getInstance(project);
		Optional<TextEditor> selected = getTextEditor(manager.getSelectedEditor(file));
		if (selected.isPresent())
			return selected;
		for (FileEditor editor : manager.getEditors(file)) {
			Optional<TextEditor> match = getTextEditor(editor);
			if (match.isPresent())
				return match;
		}
		return Optional.empty();
	}

	/** The selected editor of the project when it is a live text editor. */
	public static Optional<TextEditor> getActiveEditor(Project project) {
		if (project == null || project.isDisposed())
			return Optional.empty();
		return getTextEditor(FileEditorManager.getInstance(project).getSelectedEditor());
	}

	/** The editor as a text editor, when it is one and its Editor is not disposed. */
	public static Optional<TextEditor> getTextEditor(FileEditor editor) {
		if (editor instanceof TextEditor) {
			Editor textEditor = ((TextEditor) editor).getEditor();
			if (textEditor != null && !textEditor.isDisposed())
				return Optional.of((TextEditor) editor);
		}
		return Optional.empty();
	}

	/**
	 * The live document of the file: the one of its open editor, else the one already loaded;
	 * empty when neither exists (FileDocumentManager.getDocument would load it).
	 */
	public static Optional<Document> getDocument(VirtualFile file, Project project) {
		if (file == null)
			return Optional.empty();
		Optional<TextEditor> editor = getPrimaryEditorFor(file, project);
		if (editor.isPresent())
			return Optional.of(editor.get().getEditor().getDocument());
		return Optional.ofNullable(FileDocumentManager.getInstance().getCachedDocument(file));
	}

	/**
	 * Opens the file's editor; without activate the previously selected file is selected again, so
	 * the file opens in the background. The monitor marks both as the plug-in's own activations.
	 */
	public static Optional<TextEditor> open(VirtualFile file, Project project, boolean activate, ActivationMonitor monitor) {
		if (file == null || project == null || project.isDisposed())
			return Optional.empty();
		FileEditorManager manager = FileEditorManager.getInstance(project);
		VirtualFile[] selectedBefore = manager.getSelectedFiles();
		VirtualFile previous = selectedBefore.length > 0 ? selectedBefore[0] : null;

		if (monitor != null)
			monitor.activatingFile(file);
		FileEditor[] editors = manager.openFile(file, activate);

		if (!activate && previous != null && !previous.equals(file) && manager.isFileOpen(previous)) {
			if (monitor != null)
				monitor.activatingFile(previous);
			manager.openFile(previous, false);
		}

		Optional<TextEditor> primary = getPrimaryEditorFor(file, project);
		if (primary.isPresent())
			return primary;
		for (FileEditor editor : editors) {
			Optional<TextEditor> match = getTextEditor(editor);
			if (match.isPresent())
				return match;
		}
		return Optional.empty();
	}

	/** Selects the editor's tab and focuses it; an editor whose file is no longer open is left alone. */
	public static void activate(TextEditor editor, Project project, ActivationMonitor monitor) {
		VirtualFile file = fileOf(editor);
		if (file == null || project == null || project.isDisposed())
			return;
		FileEditorManager manager = FileEditorManager.getInstance(project);
		if (!manager.isFileOpen(file))
			return;
		if (monitor != null)
			monitor.activatingFile(file);
		manager.openFile(file, true);
	}

	/**
	 * Closes the editor's file. The monitor marks the close, and the file selected in its place, as
	 * the plug-in's own doing.
	 */
	public static void close(TextEditor editor, Project project, ActivationMonitor monitor) {
		VirtualFile file = fileOf(editor);
		if (file == null || project == null || project.isDisposed())
			return;
		FileEditorManager manager = FileEditorManager.getInstance(project);
		if (!manager.isFileOpen(file))
			return;
		if (monitor != null)
			monitor.closingFile(file);
		manager.closeFile(file);
		if (monitor != null) {
			for (VirtualFile selected : manager.getSelectedFiles())
				monitor.selectedInstead(selected);
		}
	}

	@Nullable
	private static VirtualFile fileOf(TextEditor editor) {
		if (editor == null)
			return null;
		VirtualFile file = editor.getFile();
		if (file == null && editor.getEditor() != null)
			file = FileDocumentManager.getInstance().getFile(editor.getEditor().getDocument());
		return file;
	}

	/**
	 * Future of the first text editor selected in any open project (at once when one is already
	 * selected); also released by {@link #editorConnectedOpened(Editor)}. Other editors (the
	 * placeholder) are passed over: their component may sit outside the editors panel.
	 */
	public static CompletableFuture<FileEditor> waitForFirstActiveEditor() {
		CompletableFuture<FileEditor> result = new CompletableFuture<>();
		FileEditor selected = findSelectedEditor();
		if (selected != null) {
			result.complete(selected);
			return result;
		}

		synchronized (firstEditorWaiters) {
			firstEditorWaiters.add(result);
			for (Project project : ProjectManager.getInstance().getOpenProjects()) {
				if (project.isDisposed() || firstEditorConnections.containsKey(project))
					continue;
				MessageBusConnection connection = project.getMessageBus().connect();
				connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
					@Override
					public void selectionChanged(@NotNull FileEditorManagerEvent event) {
						if (event.getNewEditor() instanceof TextEditor)
							firstEditorActive(event.getNewEditor());
					}
				});
				firstEditorConnections.put(project, connection);
			}
		}

		// one may have been selected while subscribing
		selected = findSelectedEditor();
		if (selected != null)
			firstEditorActive(selected);
		return result;
	}

	/** An editor of a session file was opened and connected to the session. */
	public static void editorConnectedOpened(Editor editor) {
		if (editor == null || editor.isDisposed())
			return;
		synchronized (firstEditorWaiters) {
			if (firstEditorWaiters.isEmpty())
				return;
		}
		FileEditor fileEditor = findFileEditor(editor);
		if (fileEditor != null)
			firstEditorActive(fileEditor);
	}

	private static void firstEditorActive(FileEditor editor) {
		List<CompletableFuture<FileEditor>> waiting;
		synchronized (firstEditorWaiters) {
			waiting = new ArrayList<>(firstEditorWaiters);
			firstEditorWaiters.clear();
			firstEditorConnections.values().forEach(MessageBusConnection::disconnect);
			firstEditorConnections.clear();
		}
		waiting.forEach(future -> future.complete(editor));
	}

	@Nullable
	private static FileEditor findSelectedEditor() {
		for (Project project : ProjectManager.getInstance().getOpenProjects()) {
			if (project.isDisposed())
				continue;
			FileEditor editor = FileEditorManager.getInstance(project).getSelectedEditor();
			if (editor instanceof TextEditor)
				return editor;
		}
		return null;
	}

	@Nullable
	private static FileEditor findFileEditor(Editor editor) {
		List<Project> projects = new ArrayList<>();
		if (editor.getProject() != null)
			projects.add(editor.getProject());
		else
			projects.addAll(Arrays.asList(ProjectManager.getInstance().getOpenProjects()));
		for (Project project : projects) {
			if (project.isDisposed())
				continue;
			FileEditorManager manager = FileEditorManager.getInstance(project);
			for (VirtualFile file : manager.getOpenFiles()) {
				for (FileEditor fileEditor : manager.getEditors(file)) {
					if (fileEditor instanceof TextEditor && ((TextEditor) fileEditor).getEditor() == editor)
						return fileEditor;
				}
			}
		}
		return null;
	}

	// ---- selection

	/**
	 * Selects the range (caret at its end) and scrolls its start to the middle of the view when it is
	 * outside the view; true when the view was moved.
	 */
	public static boolean select(TextEditor textEditor, Range range) {
		if (textEditor == null || range == null || range.getStart() == null)
			return false;
		Editor editor = textEditor.getEditor();
		if (editor == null || editor.isDisposed())
			return false;
		Document doc = editor.getDocument();
		int start = toOffset(doc, range.getStart());
		int end = range.getEnd() != null ? toOffset(doc, range.getEnd()) : start;
		if (end < start) {
			int swap = start;
			start = end;
			end = swap;
		}

		editor.getCaretModel().moveToOffset(end);
		if (start != end)
			editor.getSelectionModel().setSelection(start, end);
		else
			editor.getSelectionModel().removeSelection();

		int startLine = doc.getTextLength() == 0 ? 0 : doc.getLineNumber(start);
		if (isLineVisible(editor, startLine))
			return false;
		editor.getScrollingModel().scrollTo(new LogicalPosition(startLine, start - doc.getLineStartOffset(startLine)),
				ScrollType.CENTER);
		return true;
	}

	private static boolean isLineVisible(Editor editor, int line) {
		Rectangle area = editor.getScrollingModel().getVisibleArea();
		int top = EditorUtil.yPositionToLogicalLine(editor, area.y);
		int bottom = EditorUtil.yPositionToLogicalLine(editor, area.y + area.height);
		return line >= top && line <= bottom;
	}

	public static Range getCurrentSelection(TextEditor editor) {
		return getCurrentSelection(editor.getEditor());
	}

	/** The primary caret's selection (the caret position when nothing is selected) as a range. */
	public static Range getCurrentSelection(Editor editor) {
		if (editor == null || editor.isDisposed())
			return new Range(new Position(0, 0), new Position(0, 0));
		Document doc = editor.getDocument();
		Caret caret = editor.getCaretModel().getPrimaryCaret();
		return new Range(toPosition(doc, caret.getSelectionStart()), toPosition(doc, caret.getSelectionEnd()));
	}

	private static Position toPosition(Document doc, int offset) {
		int at = Math.max(0, Math.min(offset, doc.getTextLength()));
		if (doc.getTextLength() == 0)
			return new Position(0, 0);
		int line = doc.getLineNumber(at);
		return new Position(line, at - doc.getLineStartOffset(line));
	}

	/** The position's offset, kept within the document and its column within the line. */
	private static int toOffset(Document doc, Position position) {
		if (doc.getTextLength() == 0 || position.getLine() < 0)
			return 0;
		if (position.getLine() >= doc.getLineCount())
			return doc.getTextLength();
		int lineStart = doc.getLineStartOffset(position.getLine());
		int lineEnd = doc.getLineEndOffset(position.getLine());
		return Math.max(lineStart, Math.min(lineStart + position.getCharacter(), lineEnd));
	}

	// ---- documents

	/** Writes the document to its file. */
	public static void save(Document doc) {
		if (doc != null)
			FileDocumentManager.getInstance().saveDocument(doc);
	}

	/** Reformats the whole file in one undoable command, then runs after (also when formatting fails). */
	public static void format(Editor editor, PsiFile psiFile, Runnable after) {
		try {
			Project project = psiFile.getProject();
			WriteCommandAction.runWriteCommandAction(project, () -> {
				Document doc = editor.getDocument();
				PsiDocumentManager.getInstance(project).commitDocument(doc);
				CodeStyleManager.getInstance(project).reformatText(psiFile, 0, doc.getTextLength());
			});
		} finally {
			if (after != null)
				after.run();
		}
	}

	// ---- position and range contexts

	/**
	 * Re-anchors the params' position with its context on the host's document and rewrites the
	 * position's line and character; returns the offset, or -1 (params unchanged) when there is no
	 * context or it cannot be matched.
	 */
	public static int resolvePositionContext(TextDocumentPositionParams params) {
		PositionContext context = params.getPositionContext();
		if (context == null)
			return -1;
		@SuppressWarnings("deprecation")
		String uri = params.getTextDocument() != null ? params.getTextDocument().getUri() : params.getUri();
		DocumentRef ref = findDocument(uri);
		if (ref == null)
			return -1;
		try {
			return ReadAction.compute(() -> {
				int match = EditingService.resolvePositionContextSynchronized(context, ref.doc, ref.project);
				if (match < 0)
					return -1;
				int line = ref.doc.getTextLength() == 0 ? 0 : ref.doc.getLineNumber(match);
				int character = match - ref.doc.getLineStartOffset(line);
				if (params.getPosition() != null) {
					params.getPosition().setLine(line);
					params.getPosition().setCharacter(character);
				} else {
					params.setPosition(new Position(line, character));
				}
				return match;
			});
		} catch (Exception e) {
			return -1;
		}
	}

	/** The offset in the host's document the context points at, or -1. */
	public static int resolvePositionContext(String uri, PositionContext context) {
		if (context == null)
			return -1;
		DocumentRef ref = findDocument(uri);
		if (ref == null)
			return -1;
		try {
			return ReadAction.compute(() -> EditingService.resolvePositionContextSynchronized(context, ref.doc, ref.project));
		} catch (Exception e) {
			return -1;
		}
	}

	public static void injectRangeContext(String uri, Location location) {
		withDocument(uri, doc -> LSPContextUtils.injectRangeContext(location, doc));
	}

	public static void injectRangeContext(String uri, CallHierarchyItem item) {
		withDocument(uri, doc -> LSPContextUtils.injectRangeContext(item, doc));
	}

	public static void injectRangeContext(String uri, TypeHierarchyItem item) {
		withDocument(uri, doc -> LSPContextUtils.injectRangeContext(item, doc));
	}

	private static void withDocument(String uri, Consumer<Document> action) {
		DocumentRef ref = findDocument(uri);
		if (ref == null)
			return;
		try {
			ReadAction.run(() -> action.accept(ref.doc));
		} catch (Exception e) {
			// the value simply travels without a context
		}
	}

	private static final class DocumentRef {
		final Document doc;
		final Project project;

		DocumentRef(Document doc, Project project) {
			this.doc = doc;
			this.project = project;
		}
	}

	/** The host's live document of a session URI, loading it when no editor holds it. */
	@Nullable
	private static DocumentRef findDocument(String uri) {
		if (uri == null || uri.length() <= 8)
			return null;
		try {
			Session session = SessionManager.getInstance().getFor(Session.extractSessionFromUri(uri)).orElse(null);
			if (session == null || session.project == null || session.project.isDisposed())
				return null;
			VirtualFile file = session.modules.findFile(uri).orElse(null);
			if (file == null)
				return null;
			Document doc = getDocument(file, session.project)
					.orElseGet(() -> ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file)));
			return doc != null ? new DocumentRef(doc, session.project) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
