// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.event.VisibleAreaEvent;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * An editor shown in a plain JTextArea inside a JScrollPane (no window is created). The text area
 * follows the document; typing in it changes the document through a write command (unless the
 * document or the editor is read-only), and moving the Swing caret moves the editor's caret. One
 * caret, whose selection is the editor's selection. Columns count characters (a tab is one
 * column). Without a laid-out viewport (headless), the visible area is a rectangle kept by the
 * scrolling model, 0 pixels high until the component is shown.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx, DocumentListener {
	private static final Logger LOG = Logger.getLogger(EditorImpl.class.getName());

	private final Document document;
	private final Project project;
	private final VirtualFile file;
	private final boolean viewer;
	private final Disposable disposable = Disposer.newDisposable("editor");
	private final MarkupModelImpl markupModel;
	private final CaretImpl caret = new CaretImpl();
	private final SelectionModelImpl selectionModel = new SelectionModelImpl();
	private final ScrollingModelImpl scrollingModel = new ScrollingModelImpl();
	private final JTextArea textArea;
	private final JScrollPane scrollPane;
	private volatile boolean disposed;
	private boolean syncingArea;
	private boolean typing;

	public EditorImpl(Document document, Project project, VirtualFile file, boolean viewer) {
		this.document = document;
		this.project = project;
		this.file = file;
		this.viewer = viewer;
		// When the document is not a DocumentImpl, the markup model is built on a separate copy of
		// its text, so that model's highlighters do not follow later edits to the editor's
		// document.
		this.markupModel = new MarkupModelImpl(document instanceof DocumentImpl ? (DocumentImpl) document
				: new DocumentImpl(document.getText(), true));
		textArea = new JTextArea(document.getText());
		// The font is a fixed 13-point monospaced one, unlike the platform, which takes the editor
		// font and line spacing from the color scheme, so line heights and positions here differ
		// from a real editor.
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		textArea.setEditable(!viewer);
		((AbstractDocument) textArea.getDocument()).setDocumentFilter(new TypingFilter());
		textArea.addCaretListener(e -> {
			if (!syncingArea) {
				int dot = e.getDot();
				int mark = e.getMark();
				caret.setSelection(Math.min(dot, mark), Math.max(dot, mark));
				caret.moveToOffset(dot);
			}
		});
		scrollPane = new JScrollPane(textArea);
		scrollPane.getViewport().addChangeListener(e -> scrollingModel.viewportChanged());
		document.addDocumentListener(this);
	}

	// ---- Editor ----

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public VirtualFile getVirtualFile() {
		return file != null ? file : FileDocumentManager.getInstance().getFile(document);
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public boolean isViewer() {
		return viewer;
	}

	@Override
	public CaretModel getCaretModel() {
		return caret;
	}

	@Override
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	@Override
	public ScrollingModel getScrollingModel() {
		return scrollingModel;
	}

	@Override
	public MarkupModelEx getMarkupModel() {
		return markupModel;
	}

	@Override
	public JComponent getComponent() {
		return scrollPane;
	}

	@Override
	public JComponent getContentComponent() {
		// Here the content component is a JTextArea; the platform's content component is its own
		// editor component class, not a JTextArea, so code that relies on JTextArea behaviour only
		// works against this stub.
		return textArea;
	}

	@Override
	public int getLineHeight() {
		return metrics().getHeight();
	}

	private FontMetrics metrics() {
		return textArea.getFontMetrics(textArea.getFont());
	}

	@Override
	public LogicalPosition offsetToLogicalPosition(int offset) {
		int length = document.getTextLength();
		int clamped = Math.max(0, Math.min(offset, length));
		int line = document.getLineNumber(clamped);
		return new LogicalPosition(line, clamped - document.getLineStartOffset(line));
	}

	@Override
	public int logicalPositionToOffset(LogicalPosition position) {
		int lineCount = document.getLineCount();
		if (lineCount == 0) {
			return 0;
		}
		if (position.line >= lineCount) {
			return document.getTextLength();
		}
		int start = document.getLineStartOffset(position.line);
		return Math.min(start + position.column, document.getLineEndOffset(position.line));
	}

	@Override
	public Point logicalPositionToXY(LogicalPosition position) {
		Insets insets = textArea.getInsets();
		// The x position is the column times the width of 'm', with a tab counted as one column;
		// the platform measures the real text of the line, so tabs and wide characters place x
		// differently there.
		return new Point(insets.left + position.column * metrics().charWidth('m'),
				insets.top + position.line * getLineHeight());
	}

	/** Disposed together with the editor (see EditorUtil.disposeWithEditor). */
	public Disposable getDisposable() {
		return disposable;
	}

	/** Called by EditorFactory.releaseEditor. */
	public void release() {
		if (disposed) {
			return;
		}
		disposed = true;
		document.removeDocumentListener(this);
		Disposer.dispose(disposable);
	}

	// ---- following the document ----

	@Override
	public void documentChanged(DocumentEvent event) {
		int offset = event.getOffset();
		int oldLength = event.getOldLength();
		int newLength = event.getNewLength();
		caret.documentChanged(offset, oldLength, newLength);
		scheduleSync();
	}

	/** Brings the text area to the document's text (replacing only the part that differs) and caret. */
	private void syncArea() {
		if (disposed) {
			return;
		}
		syncingArea = true;
		try {
			String text = document.getText();
			String shown = textArea.getText();
			if (!text.equals(shown)) {
				int max = Math.min(text.length(), shown.length());
				int prefix = 0;
				while (prefix < max && text.charAt(prefix) == shown.charAt(prefix)) {
					prefix++;
				}
				int suffix = 0;
				while (suffix < max - prefix
						&& text.charAt(text.length() - 1 - suffix) == shown.charAt(shown.length() - 1 - suffix)) {
					suffix++;
				}
				textArea.replaceRange(text.substring(prefix, text.length() - suffix), prefix, shown.length() - suffix);
			}
			int length = textArea.getDocument().getLength();
			int start = Math.min(caret.selectionStart, length);
			int end = Math.min(caret.selectionEnd, length);
			int dot = Math.min(caret.offset, length);
			if (start != end) {
				textArea.setCaretPosition(dot == start ? end : start);
				textArea.moveCaretPosition(dot);
			} else {
				textArea.setCaretPosition(dot);
			}
		} finally {
			syncingArea = false;
		}
	}

	/** Syncs the text area now when on the Swing thread (and not inside its own change), else later. */
	private void scheduleSync() {
		if (SwingUtilities.isEventDispatchThread() && !typing) {
			syncArea();
		} else {
			SwingUtilities.invokeLater(this::syncArea);
		}
	}

	private static void onSwingThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/** Turns typing in the text area into document changes, then lets the document update the area. */
	private final class TypingFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			replace(fb, offset, length, "", null);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			if (syncingArea) {
				fb.replace(offset, length, text, attrs);
				return;
			}
			if (viewer || !document.isWritable() || offset + length > document.getTextLength()) {
				return;
			}
			String typed = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
			typing = true;
			try {
				// Typed text goes straight into replaceString inside a write command; the platform
				// sends typing through its typed-action handlers, so typed handlers and automatic
				// insertions never run in this stub.
				WriteCommandAction.runWriteCommandAction(project, () -> {
					document.replaceString(offset, offset + length, typed);
					caret.removeSelection();
					caret.moveToOffset(offset + typed.length());
				});
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "Typing was not applied", e);
			} finally {
				typing = false;
			}
			SwingUtilities.invokeLater(EditorImpl.this::syncArea);
		}
	}

	// ---- caret and selection ----

	private final class CaretImpl implements Caret, CaretModel {
		private final List<CaretListener> listeners = new CopyOnWriteArrayList<>();
		volatile int offset;
		volatile int selectionStart;
		volatile int selectionEnd;
		private LogicalPosition position = new LogicalPosition(0, 0);

		@Override
		public Editor getEditor() {
			return EditorImpl.this;
		}

		@Override
		public int getOffset() {
			return offset;
		}

		@Override
		public LogicalPosition getLogicalPosition() {
			return offsetToLogicalPosition(offset);
		}

		@Override
		public void moveToOffset(int newOffset) {
			offset = Math.max(0, Math.min(newOffset, document.getTextLength()));
			afterMove();
		}

		@Override
		public void moveToLogicalPosition(LogicalPosition logicalPosition) {
			moveToOffset(logicalPositionToOffset(logicalPosition));
		}

		private void afterMove() {
			LogicalPosition oldPosition = position;
			LogicalPosition newPosition = getLogicalPosition();
			position = newPosition;
			if (!oldPosition.equals(newPosition)) {
				CaretEvent event = new CaretEvent(this, oldPosition, newPosition);
				for (CaretListener listener : listeners) {
					try {
						listener.caretPositionChanged(event);
					} catch (RuntimeException e) {
						LOG.log(Level.SEVERE, "Caret listener failed", e);
					}
				}
				if (!syncingArea) {
					scheduleSync();
				}
			}
		}

		@Override
		public Caret getPrimaryCaret() {
			return this;
		}

		@Override
		public Caret getCurrentCaret() {
			return this;
		}

		@Override
		public void addCaretListener(CaretListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeCaretListener(CaretListener listener) {
			listeners.remove(listener);
		}

		@Override
		public int getSelectionStart() {
			return selectionStart == selectionEnd ? offset : selectionStart;
		}

		@Override
		public int getSelectionEnd() {
			return selectionStart == selectionEnd ? offset : selectionEnd;
		}

		@Override
		public boolean hasSelection() {
			return selectionStart != selectionEnd;
		}

		@Override
		public String getSelectedText() {
			int start = selectionStart;
			int end = selectionEnd;
			return start == end ? null : document.getText().substring(start, Math.min(end, document.getTextLength()));
		}

		@Override
		public void setSelection(int startOffset, int endOffset) {
			int length = document.getTextLength();
			int start = Math.max(0, Math.min(Math.min(startOffset, endOffset), length));
			int end = Math.max(0, Math.min(Math.max(startOffset, endOffset), length));
			changeSelection(start, end);
		}

		@Override
		public void removeSelection() {
			changeSelection(offset, offset);
		}

		private void changeSelection(int start, int end) {
			int oldStart = getSelectionStart();
			int oldEnd = getSelectionEnd();
			boolean had = hasSelection();
			selectionStart = start;
			selectionEnd = end;
			if ((had || start != end) && (oldStart != getSelectionStart() || oldEnd != getSelectionEnd())) {
				selectionModel.fire(new SelectionEvent(EditorImpl.this, oldStart, oldEnd, getSelectionStart(),
						getSelectionEnd()));
				if (!syncingArea) {
					scheduleSync();
				}
			}
		}

		void documentChanged(int changeOffset, int oldLength, int newLength) {
			int changeEnd = changeOffset + oldLength;
			int newSelectionStart = shift(selectionStart, changeOffset, changeEnd, newLength);
			int newSelectionEnd = shift(selectionEnd, changeOffset, changeEnd, newLength);
			offset = shift(offset, changeOffset, changeEnd, newLength);
			if (newSelectionStart != selectionStart || newSelectionEnd != selectionEnd) {
				changeSelection(newSelectionStart, Math.max(newSelectionStart, newSelectionEnd));
			}
			afterMove();
		}

		private int shift(int position, int changeOffset, int changeEnd, int newLength) {
			if (position <= changeOffset) {
				return position;
			}
			if (position >= changeEnd) {
				return position + newLength - (changeEnd - changeOffset);
			}
			return changeOffset + newLength;
		}
	}

	private final class SelectionModelImpl implements SelectionModel {
		private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

		@Override
		public Editor getEditor() {
			return EditorImpl.this;
		}

		@Override
		public int getSelectionStart() {
			return caret.getSelectionStart();
		}

		@Override
		public int getSelectionEnd() {
			return caret.getSelectionEnd();
		}

		@Override
		public boolean hasSelection() {
			return caret.hasSelection();
		}

		@Override
		public String getSelectedText() {
			return caret.getSelectedText();
		}

		@Override
		public void setSelection(int startOffset, int endOffset) {
			caret.setSelection(startOffset, endOffset);
		}

		@Override
		public void removeSelection() {
			caret.removeSelection();
		}

		@Override
		public void addSelectionListener(SelectionListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSelectionListener(SelectionListener listener) {
			listeners.remove(listener);
		}

		void fire(SelectionEvent event) {
			for (SelectionListener listener : listeners) {
				try {
					listener.selectionChanged(event);
				} catch (RuntimeException e) {
					LOG.log(Level.SEVERE, "Selection listener failed", e);
				}
			}
		}
	}

	// ---- scrolling ----

	private final class ScrollingModelImpl implements ScrollingModel {
		private final List<VisibleAreaListener> listeners = new CopyOnWriteArrayList<>();
		/** The visible area while the viewport has no size (not shown). */
		private final Rectangle keptArea = new Rectangle();
		private Rectangle lastArea = new Rectangle();

		private boolean viewportShown() {
			JViewport viewport = scrollPane.getViewport();
			return viewport.getWidth() > 0 && viewport.getHeight() > 0;
		}

		@Override
		public Rectangle getVisibleArea() {
			return viewportShown() ? scrollPane.getViewport().getViewRect() : new Rectangle(keptArea);
		}

		@Override
		public void scrollTo(LogicalPosition position, ScrollType scrollType) {
			Rectangle area = getVisibleArea();
			int lineHeight = getLineHeight();
			int y = position.line * lineHeight;
			int newY = area.y;
			// Only CENTER is handled specially here; every other scroll type, including RELATIVE,
			// CENTER_UP and CENTER_DOWN, scrolls just far enough to show the line, whereas the
			// platform gives those types their own placement.
			if (scrollType == ScrollType.CENTER) {
				newY = y - Math.max(0, area.height - lineHeight) / 2;
			} else if (y < area.y) {
				newY = y;
			} else if (y + lineHeight > area.y + area.height) {
				newY = y + lineHeight - area.height;
			}
			scrollVertically(newY);
		}

		@Override
		public void scrollToCaret(ScrollType scrollType) {
			scrollTo(caret.getLogicalPosition(), scrollType);
		}

		private void scrollVertically(int scrollOffset) {
			int maxY = Math.max(0, Math.max(1, document.getLineCount()) * getLineHeight() - getVisibleArea().height);
			int y = Math.max(0, Math.min(scrollOffset, maxY));
			if (viewportShown()) {
				onSwingThread(() -> scrollPane.getViewport().setViewPosition(new Point(getVisibleArea().x, y)));
			} else {
				keptArea.y = y;
				viewportChanged();
			}
		}

		void viewportChanged() {
			Rectangle now = getVisibleArea();
			Rectangle old = lastArea;
			if (!now.equals(old)) {
				lastArea = now;
				VisibleAreaEvent event = new VisibleAreaEvent(EditorImpl.this, old, now);
				for (VisibleAreaListener listener : listeners) {
					try {
						listener.visibleAreaChanged(event);
					} catch (RuntimeException e) {
						LOG.log(Level.SEVERE, "Visible area listener failed", e);
					}
				}
			}
		}

		@Override
		public void addVisibleAreaListener(VisibleAreaListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeVisibleAreaListener(VisibleAreaListener listener) {
			listeners.remove(listener);
		}
	}

	@Override
	public String toString() {
		return "EditorImpl[" + getVirtualFile() + "]";
	}
}
