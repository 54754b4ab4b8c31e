package com.privavik.codetogether.util;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.InsertContext;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Attaches to LSP values the text around their positions, taken from the sender's document, so the
 * receiver can re-anchor them on its own copy even after it drifted (see the resolvePositionContext
 * methods of EditingService and ClEditingEventsHandler, which fuzzy-match before+after near offset).
 * <p>
 * A context holds up to {@link #CONTEXT_SIZE} characters on each side of the position, its offset and
 * the document length. Offsets count the line separators the other side sees: the host's documents
 * travel with '\n', and so do the participant's unless its session file has CRLF separators, in which
 * case offset, length and the before/after text count "\r\n" (the plain '\n' figures are kept in
 * unixLength and unixRangeLength). Run under a read action.
 */
public class LSPContextUtils {

	/** Characters taken on each side of a position; before+after fit one fuzzy-match pattern (64). */
	public static final int CONTEXT_SIZE = 32;

	private LSPContextUtils() {
	}

	public static void injectRangeContext(TextEdit edit, Document doc) {
		RangeContext context = createRangeContext(doc, edit.getRange());
		// A range outside the document leaves the value without a context.
		if (context != null)
			edit.setRangeContext(context);
	}

	public static void injectRangeContext(Location location, Document doc) {
		RangeContext context = createRangeContext(doc, location.getRange());
		if (context != null)
			location.setRangeContext(context);
	}

	/** The context of the selection range, the part the receiver navigates to and queries. */
	public static void injectRangeContext(TypeHierarchyItem item, Document doc) {
		RangeContext context = createRangeContext(doc, item.getSelectionRange());
		if (context != null)
			item.setSelectionRangeContext(context);
	}

	/** The context of the selection range, the part the receiver navigates to and queries. */
	public static void injectRangeContext(CallHierarchyItem item, Document doc) {
		RangeContext context = createRangeContext(doc, item.getSelectionRange());
		if (context != null)
			item.setSelectionRangeContext(context);
	}

	public static void injectPositionContext(TextDocumentPositionParams params, Document doc) {
		int offset = toOffset(doc, params.getPosition());
		// A position outside the document gets no context.
		if (offset >= 0)
			params.setPositionContext(createPositionContext(doc, offset));
	}

	public static PositionContext createPositionContext(Document doc, int offset) {
		PositionContext context = new PositionContext();
		fill(context, doc, offset);
		return context;
	}

	/**
	 * The context of the range start, plus the range length in '\n' terms, so the receiver rebuilds the
	 * range as resolved start .. start + unixRangeLength. Null when the range is not in the document.
	 */
	public static RangeContext createRangeContext(Document doc, Range range) {
		if (range == null)
			return null;
		int start = toOffset(doc, range.getStart());
		int end = toOffset(doc, range.getEnd());
		// A reversed range is rejected as well. An end past its line is clamped by toOffset.
		if (start < 0 || end < start)
			return null;
		RangeContext context = new RangeContext();
		fill(context, doc, start);
		// This is counted in '\n' characters even for CRLF files, e.g. a range over one line break
		// counts it as 1.
		context.setUnixRangeLength(end - start);
		return context;
	}

	/**
	 * Sets how far the start and the end of the edit's range lie from the insertion position, e.g. a
	 * range replacing the 3-character prefix before the caret gives startShift -3 and endShift 0. The
	 * receiver adds them to the insertion point it re-anchored with the position context.
	 */
	public static void injectInsertContext(Document doc, TextEdit edit, Position position) {
		Range range = edit.getRange();
		InsertContext context = new InsertContext();
		context.setStartShift(distance(doc, position, range.getStart()));
		context.setEndShift(distance(doc, position, range.getEnd()));
		edit.setInsertContext(context);
	}

	/** Characters from one position to another; on one line this is just the column difference. */
	private static int distance(Document doc, Position from, Position to) {
		if (from.getLine() == to.getLine())
			return to.getCharacter() - from.getCharacter();
		// Unlike toOffset, columns are not clamped to their lines here.
		return doc.getLineStartOffset(to.getLine()) + to.getCharacter()
				- (doc.getLineStartOffset(from.getLine()) + from.getCharacter());
	}

	private static void fill(PositionContext context, Document doc, int offset) {
		CharSequence text = doc.getImmutableCharSequence();
		int length = text.length();
		// The offset is clamped, so an offset past the end still yields a context at the end.
		int at = Math.max(0, Math.min(offset, length));
		// Example: offset 10 gives the first 10 characters as before, and up to 32 after.
		String before = text.subSequence(Math.max(0, at - CONTEXT_SIZE), at).toString();
		String after = text.subSequence(at, Math.min(length, at + CONTEXT_SIZE)).toString();

		context.setUnixLength(length);
		if (usesCRLF(doc)) {
			// every '\n' before the position is "\r\n" on the other side
			context.setOffset(at + countNewlines(text, 0, at));
			context.setLength(length + countNewlines(text, 0, length));
			// Each '\n' grows by one character here, so before and after may exceed CONTEXT_SIZE.
			context.setBefore(DocumentUtils.unixToWindows(before));
			context.setAfter(DocumentUtils.unixToWindows(after));
		} else {
			context.setOffset(at);
			context.setLength(length);
			context.setBefore(before);
			context.setAfter(after);
		}
	}

	/** True for a participant's session file whose content came with CRLF separators. */
	private static boolean usesCRLF(Document doc) {
		VirtualFile file = FileDocumentManager.getInstance().getFile(doc);
		// Only flagged participant session files count "\r\n"; every other document counts '\n'.
		return file instanceof SessionVirtualFile && ((SessionVirtualFile) file).isContainsCRLF();
	}

	private static int countNewlines(CharSequence text, int from, int to) {
		int count = 0;
		for (int i = from; i < to; i++) {
			if (text.charAt(i) == '\n')
				count++;
		}
		return count;
	}

	/** The offset of the position with its column kept within its line; -1 outside the document. */
	private static int toOffset(Document doc, Position position) {
		// A negative line or column is rejected.
		if (position == null || position.getLine() < 0 || position.getCharacter() < 0)
			return -1;
		if (doc.getTextLength() == 0)
			return position.getLine() == 0 ? 0 : -1;
		if (position.getLine() >= doc.getLineCount())
			return -1;
		int lineStart = doc.getLineStartOffset(position.getLine());
		int lineEnd = doc.getLineEndOffset(position.getLine());
		// A column past the line end is clamped to the end, e.g. line "abc" with column 10 maps to
		// just after 'c'.
		return Math.min(lineStart + position.getCharacter(), lineEnd);
	}
}
