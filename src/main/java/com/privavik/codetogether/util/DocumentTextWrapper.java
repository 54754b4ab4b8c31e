/*
 * Adapts an IntelliJ Document to DiffMatchPatch.Text so patches can be matched and applied against
 * a snapshot of its text. Reads and edits work on a StringBuffer copy, with a padding string
 * logically placed on both sides. Each edit is also recorded as a DoReplace in document
 * coordinates. finish replays the recorded edits on the real document inside one write command and
 * reports through a future whether they applied and where the caret should go.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DocumentTextWrapper implements DiffMatchPatch.Text {
	private final Document doc;
	private final Project project;
	/**
	 * Working copy of the document text, kept in step with every recorded edit so later offsets
	 * refer to the text as already edited.
	 */
	private StringBuffer buffer;
	
	public static class DoReplaceResult {
		public final boolean isCleanApply;
		public final int caretOffset;
		public DoReplaceResult(boolean isCleanApply, int caretOffset) {
			this.isCleanApply = isCleanApply;
			this.caretOffset = caretOffset;
		}
	}
	
	private interface RunnableWithException {
		public void run() throws Exception;
	}
	
	public class DoReplace implements RunnableWithException {
		private int startOffset;
		private int endOffset;
		private String text;
		
		public DoReplace(int startOffset, int endOffset, String text) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.text = text;
		}
		
		@Override
		public void run() throws Exception {
			doc.replaceString(startOffset, endOffset, text);
		}
		
		/**
		 * True for one typed character, a pure deletion, or whitespace-only text beginning with a
		 * line break; finish derives a caret position only for such edits.
		 */
		public boolean isSimpleEdit() {
			if (text.length() == 1) {
				return true;
			}
			if (text.length() == 0 && endOffset - startOffset > 0) {
				return true;
			}
			if ((text.startsWith("\r") || text.startsWith("\n")) && text.trim().length() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			return false;
		}
	}
	
	private int paddingSize = 0;
	private String padding;
	private boolean changed = false;
	private List<DoReplace> edits = new ArrayList<DoReplace>();
	
	public DocumentTextWrapper(Document doc, Project project) {
		this.doc = doc;
		this.project = project;
		buffer = new StringBuffer(doc.getText());
	}

	/**
	 * The same padding is treated as sitting both before and after the buffer, so length counts it
	 * twice and every external offset is shifted by its length.
	 */
	@Override
	public void addPadding(String padding) {
		paddingSize = padding.length();
		this.padding = padding;
	}
	
	@Override
	public void reset() {
		buffer = new StringBuffer(doc.getText());
	}
	
	@Override
	public void finish(CompletableFuture<DoReplaceResult> appliedFuture) {
		WriteCommandAction.runWriteCommandAction(project, () ->
			DocumentUtils.writeInReadOnlySession(project, doc, () -> {
							String before = doc.getText();
							long modificationStamp = doc.getModificationStamp();
				
				int caretOffset = -1;
				try {
					for (DoReplace next: edits) {
						next.run();
					}
					if (edits.size() == 1) {
						DoReplace dr = edits.get(0);
						if (dr.isSimpleEdit()) {
							if (dr.text.length() == 0 && dr.endOffset - dr.startOffset > 0) {
								caretOffset = dr.startOffset;
							} else {
								// Caret goes after the inserted text:
								// start 10, text "a", replacing 0 chars gives 11.
								caretOffset = dr.startOffset + dr.text.length();
							}
						}
					}
					appliedFuture.complete(new DoReplaceResult(true, caretOffset));
				} catch (Exception e) {
					// On any failure the document is restored to the text and modification stamp
					// captured before the first edit, so a partly applied batch does not remain.
					CodeTogetherCore.log("Failed to apply incoming change", e); //$NON-NLS-1$
					((DocumentEx)doc).replaceText(before, modificationStamp);
					appliedFuture.complete(new DoReplaceResult(false, caretOffset));
				}
			}));

	}

	@Override
	public void replace(int offset, int length, String text) {
		int startOffset = offset - paddingSize;
		if (startOffset < 0) {
			// replacement starts in the padding area
			length += startOffset;
			// Drops the characters that would land in the leading padding: with padding 4, offset
			// 2 and length 5, startOffset is -2, so length becomes 3 and the first two characters
			// of text are cut.
			text = text.substring(0 - startOffset);
			startOffset = 0;
		}
		int maxSkipBefore = Math.min(16, text.length() - paddingSize);
		
		// A range running into the trailing padding is clipped at the buffer end, and the text
		// loses the same number of trailing characters.
		int boundedLength = Math.min(length, buffer.length() - startOffset);
		if (boundedLength < length) {
			text = text.substring(0, text.length() - (length - boundedLength));
			maxSkipBefore = Math.min(16, text.length() - paddingSize + (length - boundedLength));
		}
		
        try {
            String was = buffer.substring(startOffset, startOffset + boundedLength);

            // Trims the common prefix (at most maxSkipBefore characters) and then the common
            // suffix of the old and new text, so only the differing middle is recorded. With no
            // padding, replacing "abcd" by "abXd" gives skipBefore 2 and skipAfter 1, leaving one
            // character replaced by "X" at offset+2.
            int skipBefore = 0;
			int wasLen = was.length();
            int textLen = text.length();
            try {
                for (; skipBefore < wasLen; skipBefore++) {
                    if (skipBefore >= maxSkipBefore || was.charAt(skipBefore) != text.charAt(skipBefore)) {
						break;
					}
                }
            } catch (Exception e) {
                //noop
            }

            int skipAfter = 0;
            try {
                for (int len = Math.min(wasLen, textLen) - skipBefore; skipAfter < len; skipAfter++) {
                    if (was.charAt(wasLen - skipAfter - 1) != text.charAt(textLen - skipAfter - 1)) {
                        break;
                    }
                }
            } catch (Exception e) {
                //noop
            }

            startOffset += skipBefore;
            boundedLength -= skipBefore + skipAfter;
            text = text.substring(skipBefore, textLen - skipAfter);

            buffer.replace(startOffset, startOffset + boundedLength, text);

            int fOffset = startOffset;
            String fText = text;
            int fLength = boundedLength;

            edits.add(new DoReplace(fOffset, fOffset + fLength, fText));
        } catch (Exception e) {
            Exceptions.sneakyThrow(e);
        }
	}

	@Override
	public void replaceSansContext(int offset, int length, String text) {
        // Unlike replace, this applies the range exactly as given, with no prefix or suffix
        // trimming and no clipping at the padding edges.
        int startOffset = offset - paddingSize;
        buffer.replace(startOffset, startOffset + length, text);
        edits.add(new DoReplace(startOffset, startOffset + length, text));
	}

	@Override
	public void insert(int offset, String text) {
		replace(offset, 0, text);
	}

	@Override
	public void delete(int offset, int length) {
		replace(offset, length, ""); //$NON-NLS-1$
	}

	@Override
	public char charAt(int offset) {
		// Offsets below the padding size read the leading padding, and offsets past the buffer
		// read the trailing padding from its start: with padding 4, buffer 10 and offset 15, this
		// reads padding index 1.
		if (offset < paddingSize) {
			return padding.charAt(offset);
		}
		int after = offset - buffer.length() - paddingSize; 
		if (after >= 0) {
			return padding.charAt(after);
		}
		return buffer.charAt(offset - paddingSize);
	}

	@Override
	public int indexOf(String pattern, int startAt) {
		// When startAt lies in the leading padding and the pattern's first character is at most
		// 0x04, only a match exactly at startAt is tested, using substring across the padding
		// boundary.
		if (startAt < paddingSize && pattern.charAt(0) <= 0x04) {
			// this could hit in the padding area... slow path
			try {
				String test = substring(startAt, startAt + pattern.length());
				if (pattern.equals(test)) {
					return startAt;
				}
				return -1;
			} catch (Exception e) {
				return -1;
			}
		}
		int found = buffer.indexOf(pattern, Math.max(0, startAt-paddingSize));
		return found < 0 ? -1 : found + paddingSize;
	}

	@Override
	public int lastIndexOf(String pattern, int startAt) {
		// Mirrors indexOf: a start inside the leading padding gives -1, and a start past the
		// buffer with a last pattern character at most 0x04 tests only the match ending at
		// startAt.
		if (startAt <= paddingSize) {
			return -1; // we won't match in the padding
		}
		if (startAt > buffer.length() + paddingSize && pattern.charAt(pattern.length()-1) <= 0x04) {
			// this could hit in the padding area... slow path
			try {
				String test = substring(startAt - pattern.length(), startAt);
				if (pattern.equals(test)) {
					return startAt - pattern.length();
				}
				return -1;
			} catch (Exception e) {
				return -1;
			}
		}
		int found = buffer.lastIndexOf(pattern, Math.min(buffer.length(), startAt-paddingSize));
		return found < 0 ? -1 : found + paddingSize;
	}

	@Override
	public String substring(int start, int end) {
		int startOffset = start - paddingSize;
		int endOffset = end - paddingSize;
		if (startOffset >= 0 && endOffset <= buffer.length()) {
			return buffer.substring(startOffset, endOffset);
		}
		
		// possibly in the padding area -- very slow path
		StringBuffer buf = new StringBuffer();
		
		if (startOffset < 0) {
			buf.append(padding.subSequence(paddingSize + startOffset, paddingSize));
			startOffset = 0;
		}
		
		int endOverage = endOffset - buffer.length();
		if (endOverage > 0) {
			endOffset -= endOverage;
		}
		
		buf.append(buffer.subSequence(startOffset, endOffset));
		
		if (endOverage > 0) {
			buf.append(padding.subSequence(0, endOverage));
		}
		
		return buf.toString();
	}

	@Override
	public int length() {
		return buffer.length() + paddingSize * 2;
	}
}
