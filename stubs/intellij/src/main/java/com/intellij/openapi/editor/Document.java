// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/** A text buffer (lines separated by \n only) that tells its listeners before and after each change. */
public interface Document extends UserDataHolder {
	String getText();

	default String getText(TextRange range) {
		return range.substring(getText());
	}

	CharSequence getCharsSequence();

	CharSequence getImmutableCharSequence();

	int getTextLength();

	int getLineCount();

	int getLineNumber(int offset);

	int getLineStartOffset(int line);

	int getLineEndOffset(int line);

	void insertString(int offset, CharSequence text);

	void deleteString(int startOffset, int endOffset);

	void replaceString(int startOffset, int endOffset, CharSequence text);

	void setText(CharSequence text);

	boolean isWritable();

	void setReadOnly(boolean readOnly);

	long getModificationStamp();

	void addDocumentListener(DocumentListener listener);

	void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

	void removeDocumentListener(DocumentListener listener);

	RangeMarker createRangeMarker(int startOffset, int endOffset);
}
