// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.LocalTimeCounter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A text buffer. Each change tells the listeners (in the order they were added) before and after
 * it is applied, moves the range markers, and takes a new modification stamp. A read-only document
 * refuses changes with an IllegalStateException. Unless created to accept them, '\r' characters
 * are refused: lines are separated by '\n'.
 */
public class DocumentImpl extends UserDataHolderBase implements DocumentEx {
	private static final Logger LOG = Logger.getLogger(DocumentImpl.class.getName());

	private final Object lock = new Object();
	private final StringBuilder text;
	private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
	private final List<WeakReference<RangeMarkerImpl>> markers = new ArrayList<>();
	private int[] lineStarts;
	private String textSnapshot;
	private volatile long modificationStamp = LocalTimeCounter.currentTime();
	private volatile boolean readOnly;
	private boolean acceptSlashR;

	public DocumentImpl(CharSequence text) {
		this(text, false);
	}

	public DocumentImpl(CharSequence text, boolean acceptSlashR) {
		this.acceptSlashR = acceptSlashR;
		checkSeparators(text);
		this.text = new StringBuilder(text);
	}

	public void setAcceptSlashR(boolean accept) {
		this.acceptSlashR = accept;
	}

	public boolean acceptsSlashR() {
		return acceptSlashR;
	}

	@Override
	public String getText() {
		synchronized (lock) {
			if (textSnapshot == null) {
				textSnapshot = text.toString();
			}
			return textSnapshot;
		}
	}

	@Override
	public CharSequence getCharsSequence() {
		return getText();
	}

	@Override
	public CharSequence getImmutableCharSequence() {
		return getText();
	}

	@Override
	public int getTextLength() {
		synchronized (lock) {
			return text.length();
		}
	}

	/** Number of lines; an empty document has 0, a text ending in '\n' has an empty last line. */
	@Override
	public int getLineCount() {
		synchronized (lock) {
			int count = lineStarts().length;
			return text.length() == 0 ? 0 : count;
		}
	}

	@Override
	public int getLineNumber(int offset) {
		synchronized (lock) {
			if (offset < 0 || offset > text.length()) {
				throw new IndexOutOfBoundsException("Wrong offset: " + offset + ", text length: " + text.length());
			}
			int[] starts = lineStarts();
			int low = 0;
			int high = starts.length - 1;
			while (low < high) {
				int mid = (low + high + 1) >>> 1;
				if (starts[mid] <= offset) {
					low = mid;
				} else {
					high = mid - 1;
				}
			}
			return low;
		}
	}

	@Override
	public int getLineStartOffset(int line) {
		synchronized (lock) {
			int[] starts = lineStarts();
			if (line == 0 && text.length() == 0) {
				return 0;
			}
			checkLine(line, starts);
			return starts[line];
		}
	}

	/** Offset of the end of the line, before its '\n'. */
	@Override
	public int getLineEndOffset(int line) {
		synchronized (lock) {
			int[] starts = lineStarts();
			if (line == 0 && text.length() == 0) {
				return 0;
			}
			checkLine(line, starts);
			return line + 1 < starts.length ? starts[line + 1] - 1 : text.length();
		}
	}

	private void checkLine(int line, int[] starts) {
		if (line < 0 || line >= starts.length) {
			throw new IndexOutOfBoundsException("Wrong line: " + line + ", line count: " + starts.length);
		}
	}

	private int[] lineStarts() {
		if (lineStarts == null) {
			int count = 1;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '\n') {
					count++;
				}
			}
			int[] starts = new int[count];
			int line = 1;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '\n') {
					starts[line++] = i + 1;
				}
			}
			lineStarts = starts;
		}
		return lineStarts;
	}

	@Override
	public void insertString(int offset, CharSequence s) {
		change(offset, offset, s, LocalTimeCounter.currentTime());
	}

	@Override
	public void deleteString(int startOffset, int endOffset) {
		change(startOffset, endOffset, "", LocalTimeCounter.currentTime());
	}

	@Override
	public void replaceString(int startOffset, int endOffset, CharSequence s) {
		change(startOffset, endOffset, s, LocalTimeCounter.currentTime());
	}

	@Override
	public void setText(CharSequence s) {
		change(0, getTextLength(), s, LocalTimeCounter.currentTime());
	}

	@Override
	public void replaceText(CharSequence chars, long newModificationStamp) {
		change(0, getTextLength(), chars, newModificationStamp);
	}

	private void change(int start, int end, CharSequence newText, long newStamp) {
		// A read-only document gives IllegalStateException here, while the platform's DocumentImpl
		// throws its own ReadOnlyModificationException; this stub also never checks that the
		// change runs inside a write action, which the platform requires for every document
		// change.
		if (readOnly) {
			throw new IllegalStateException("The document is read-only");
		}
		checkSeparators(newText);
		String newFragment = newText.toString();
		String oldFragment;
		synchronized (lock) {
			if (start < 0 || end > text.length() || start > end) {
				throw new IndexOutOfBoundsException(
						"Wrong range [" + start + "," + end + ") for text length " + text.length());
			}
			oldFragment = text.substring(start, end);
		}
		if (oldFragment.isEmpty() && newFragment.isEmpty()) {
			return;
		}
		DocumentEvent event = new DocumentEvent(this, start, oldFragment, newFragment);
		for (DocumentListener listener : listeners) {
			try {
				listener.beforeDocumentChange(event);
			} catch (RuntimeException e) {
				LOG.log(Level.SEVERE, "Document listener failed", e);
			}
		}
		List<RangeMarkerImpl> moved = new ArrayList<>();
		synchronized (lock) {
			text.replace(start, end, newFragment);
			lineStarts = null;
			textSnapshot = null;
			modificationStamp = newStamp;
			for (Iterator<WeakReference<RangeMarkerImpl>> it = markers.iterator(); it.hasNext();) {
				RangeMarkerImpl marker = it.next().get();
				if (marker == null || !marker.isValid()) {
					it.remove();
				} else {
					moved.add(marker);
				}
			}
		}
		for (RangeMarkerImpl marker : moved) {
			marker.documentChanged(start, oldFragment.length(), newFragment.length());
		}
		for (DocumentListener listener : listeners) {
			try {
				listener.documentChanged(event);
			} catch (RuntimeException e) {
				LOG.log(Level.SEVERE, "Document listener failed", e);
			}
		}
	}

	private void checkSeparators(CharSequence s) {
		if (acceptSlashR) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\r') {
				throw new IllegalArgumentException("Wrong line separators: '\\r' at offset " + i);
			}
		}
	}

	@Override
	public boolean isWritable() {
		return !readOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public long getModificationStamp() {
		return modificationStamp;
	}

	@Override
	public void setModificationStamp(long modificationStamp) {
		this.modificationStamp = modificationStamp;
	}

	@Override
	public void addDocumentListener(DocumentListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
		listeners.add(listener);
		Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
	}

	@Override
	public void removeDocumentListener(DocumentListener listener) {
		listeners.remove(listener);
	}

	@Override
	public RangeMarker createRangeMarker(int startOffset, int endOffset) {
		RangeMarkerImpl marker = new RangeMarkerImpl(this, startOffset, endOffset);
		registerMarker(marker);
		return marker;
	}

	void registerMarker(RangeMarkerImpl marker) {
		synchronized (lock) {
			markers.add(new WeakReference<>(marker));
		}
	}

	@Override
	public String toString() {
		return "DocumentImpl[" + getTextLength() + " chars]";
	}
}
