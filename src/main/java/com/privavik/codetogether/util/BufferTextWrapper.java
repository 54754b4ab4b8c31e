/*
 * Lets a diff-match-patch run edit a string copy of an IntelliJ document and then write the result
 * back in one step. The constructor takes a snapshot of the document text with each
 * EditorUtils.UNIX_SEPARATOR turned into the given separator. replace, insert and delete then
 * change only that buffer. Reads see a virtual text made of padding, then the buffer, then padding
 * again, so every caller offset is shifted by paddingSize. addPadding must be called before any
 * offset-based call. finish turns EditorUtils.WIN_SEPARATOR back into EditorUtils.UNIX_SEPARATOR,
 * replaces the whole document and completes the future. reset returns the buffer to the snapshot.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.project.Project;
import com.intellij.util.LocalTimeCounter;

import java.util.concurrent.CompletableFuture;

public class BufferTextWrapper implements DiffMatchPatch.Text {
    private final Project project;
    private final Document doc;
    /**
     * Working copy that the patch edits; a buffer index is the virtual offset minus paddingSize.
     */
    private StringBuffer buffer;
    /**
     * Kept so reset can start the buffer again from the same snapshot.
     */
    private final String origContent;
    private int paddingSize = 0;
    private String padding;

    public BufferTextWrapper(Document doc, String lineSeparator, Project project) {
        this.doc = doc;
        this.project = project;
        origContent = doc.getText().replace(EditorUtils.UNIX_SEPARATOR, lineSeparator);
        buffer = new StringBuffer(origContent);
    }

    @Override
    public void reset() {
        buffer = new StringBuffer(origContent);
    }

    @Override
    public void addPadding(String padding) {
        paddingSize = padding.length();
        this.padding = padding;
    }

    @Override
    public void finish(CompletableFuture<DocumentTextWrapper.DoReplaceResult> appliedFuture) {
        // The IntelliJ platform allows document changes only inside a write command, so the
        // replace and any rollback both happen there.
        runWrite(() -> {
            String before = doc.getText();
            // Text and stamp are captured before the replace so that the catch block can put both
            // back if replaceText fails.
            long modificationStamp = doc.getModificationStamp();
            try {
                String newContent = buffer.toString().replace(EditorUtils.WIN_SEPARATOR, EditorUtils.UNIX_SEPARATOR);
                ((DocumentEx) doc).replaceText(newContent, LocalTimeCounter.currentTime());
                appliedFuture.complete(new DocumentTextWrapper.DoReplaceResult(true, -1));
            } catch (Exception e) {
                CodeTogetherCore.log("Failed to apply incoming change", e);
                ((DocumentEx) doc).replaceText(before, modificationStamp);
                appliedFuture.complete(new DocumentTextWrapper.DoReplaceResult(false, -1));
            }
        });
    }

    @Override
    public void replace(int offset, int length, String text) {
        // An edit that starts inside the leading padding is clipped to the buffer. For example,
        // with paddingSize 4, offset 2 and length 6, startOffset is -2, so the length becomes 4,
        // the first 2 characters of text are dropped and the edit starts at 0.
        int startOffset = offset - paddingSize;
        if (startOffset < 0) {
            length = length + startOffset;
            text = text.substring(0 - startOffset);
            startOffset = 0;
        }
        // Caps the common-prefix scan at 16 characters and at the text length minus the padding.
        int maxSkipBefore = Math.min(16, text.length() - paddingSize);
        // Clips an edit that runs past the buffer end into the trailing padding. For example, with
        // buffer length 10, startOffset 8 and length 5, boundedLength is 2 and text loses its last
        // 3 characters.
        int boundedLength = Math.min(length, buffer.length() - startOffset);
        if (boundedLength < length) {
            text = text.substring(0, text.length() - (length - boundedLength));
            maxSkipBefore = Math.min(16, text.length() - paddingSize + (length - boundedLength));
        }
        try {
            String was = buffer.substring(startOffset, startOffset + boundedLength);
            int skipBefore = 0;
            final int wasLen = was.length();
            final int textLen = text.length();
            try {
                // Counts the leading characters that the old and new text share. If text is
                // shorter than the limit, charAt throws and the scan stops with the count reached
                // so far.
                while(skipBefore < wasLen && skipBefore < maxSkipBefore && was.charAt(skipBefore) == text.charAt(skipBefore)) {
                    skipBefore++;
                }
            } catch(Exception e) {
                //don't do pre-match
            }
            // A matched prefix ending on '\r' is shortened by one so the edit never starts between
            // '\r' and '\n'.
            if(skipBefore > 0 && was.charAt(skipBefore - 1) == '\r') {
                skipBefore--;
            }
            int skipAfter = 0;
            try {
                // The suffix scan is limited so that it never overlaps the prefix already matched.
                int len = Math.min(wasLen, textLen) - skipBefore;
                while(skipAfter < len && was.charAt(wasLen - skipAfter - 1) == text.charAt(textLen - skipAfter - 1)) {
                    skipAfter++;
                }
            } catch(Exception e) {
                //don't do post-match
            }
            // Narrows the edit to the middle part that differs. With "abc" replaced by "abXc":
            // skipBefore is 2 and skipAfter is 1, so boundedLength is 0 and only "X" is inserted
            // at startOffset + 2.
            startOffset += skipBefore;
            boundedLength -= skipBefore + skipAfter;
            text = text.substring(skipBefore, textLen - skipAfter);
            buffer.replace(startOffset, startOffset + boundedLength, text);
        } catch(Exception e) {
            // Failures of the buffer edit itself go to Exceptions.sneakyThrow, unlike the two
            // scans above, which catch their own errors locally.
            Exceptions.sneakyThrow(e);
        }
    }

    @Override
    public void replaceSansContext(int offset, int length, String text) {
        // Applies the edit exactly as given, with no clipping or trimming, so the shifted range
        // must lie inside the buffer.
        int startOffset = offset - paddingSize;
        buffer.replace(startOffset, startOffset + length, text);
    }

    @Override
    public void insert(int offset, String text) {
        replace(offset, 0, text);
    }

    @Override
    public void delete(int offset, int length) {
        replace(offset, length, "");
    }

    @Override
    public char charAt(int offset) {
        // Offsets below paddingSize read the leading padding. Offsets at or past buffer length
        // plus paddingSize read the trailing padding. For example, with paddingSize 4 and buffer
        // length 10, offset 15 gives after = 1 and reads padding.charAt(1).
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
        // In the leading padding only an exact match starting at startAt counts; there is no scan
        // forward. A range that substring cannot serve returns -1 through the catch.
        if (startAt < paddingSize && pattern.charAt(0) <= 4) { // pattern starts with a padding char (0..4)
            try {
                if (!pattern.equals(substring(startAt, startAt + pattern.length()))) {
                    return -1;
                }
                else {
                    return startAt;
                }
            }
            catch (Exception e) {
                return -1;
            }
        }
        //FIXME is this correct?
        int found = buffer.indexOf(pattern, Math.max(0, startAt - paddingSize));
        return found < 0 ? -1 : found + paddingSize;
    }

    @Override
    public int lastIndexOf(String pattern, int startAt) {
        // A start at or before the end of the leading padding always gives -1.
        if (startAt <= paddingSize) {
            return -1;
        }
        // This mirrors indexOf for the trailing padding: only a match that ends exactly at startAt
        // is returned.
        if (startAt > buffer.length() + paddingSize && pattern.charAt(pattern.length() - 1) <= 4) { // pattern ends with a padding char (0..4)
            try {
                if (!pattern.equals(substring(startAt - pattern.length(), startAt))) {
                    return -1;
                }
                else {
                    return startAt - pattern.length();
                }
            }
            catch (Exception e) {
                return -1;
            }
        }
        //FIXME is this correct?
        int found = buffer.lastIndexOf(pattern, Math.min(buffer.length(), startAt - paddingSize));
        return found < 0 ? -1 : found + paddingSize;
    }

    @Override
    public String substring(int start, int end) {
        int startOffset = start - paddingSize;
        int endOffset = end - paddingSize;
        // Ranges wholly inside the buffer take the fast path. Other ranges are stitched together
        // from the padding tail, the buffer slice and the padding head.
        if(startOffset >= 0 && endOffset <= buffer.length()) {
            return buffer.substring(startOffset, endOffset);
        }
        StringBuffer buf = new StringBuffer();
        if(startOffset < 0) {
            // With paddingSize 4 and buffer "abcdef", substring(2, 12) gives startOffset -2 and
            // endOffset 8. It appends padding[2..4), then the whole buffer, then padding[0..2).
            buf.append(padding.subSequence(paddingSize + startOffset, paddingSize));
            startOffset = 0;
        }
        int endOverage = endOffset - buffer.length();
        if(endOverage > 0) {
            endOffset -= endOverage;
        }
        buf.append(buffer.subSequence(startOffset, endOffset));
        if(endOverage > 0) {
            buf.append(padding.subSequence(0, endOverage));
        }
        return buf.toString();
    }

    @Override
    public int length() {
        // Counts the padding at both ends, matching the virtual offsets used by charAt and
        // substring.
        return buffer.length() + (paddingSize * 2);
    }

    private void runWrite(Runnable run) {
        WriteCommandAction.runWriteCommandAction(project, run);
    }
}
