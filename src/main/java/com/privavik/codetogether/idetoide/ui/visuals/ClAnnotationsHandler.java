/*
 * Draws other participants' carets and selections into IntelliJ editors, tracked per room. Each
 * room gets an AnnotationHandle holding up to four range highlighters, and each bound document URI
 * maps to the Editor showing it. connect and disconnect bind or unbind an editor and redraw or
 * clear the handles whose location names that URI. roomsChanged reconciles the handles with the
 * room service's known rooms. Highlighter work runs on the UI thread through UIUtils.runInUIAsync
 * or editingService.runInEditor, where setupAnnotationsForRoom turns a room's LSP selection into a
 * beam or gray box plus a red caret marker or name label.
 */
package com.privavik.codetogether.idetoide.ui.visuals;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.idetoide.apis.IClEditingEvents;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.MarkupModelImpl;
import com.intellij.openapi.editor.markup.AttributesFlyweight;
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ClAnnotationsHandler implements IClRoomService.IClRoomsChangedListener {

	/**
	 * When true, setupAnnotationsForRoom still records the selection range and name texts but
	 * draws no highlighters.
	 */
	private final static boolean skipAnnotations = false;

	/**
	 * Per-room drawing state: the highlighters currently in an editor's markup model, the location
	 * shown, and the last range and label position drawn, which setupAnnotationsForRoom compares
	 * against to skip redundant redraws.
	 */
	private static class AnnotationHandle {
		RangeHighlighter beamAnnotation = null;
		RangeHighlighter boxAnnotation = null;
		RangeHighlighter nameAnnotation = null;
		RangeHighlighter initialAnnotation = null;
		String nameText = null;
		String initialText = null;
		/**
		 * Location whose document carries these highlighters; null means nothing is shown, and
		 * reset keeps it so a later connect can redraw.
		 */
		RoomLocation showingLocation;

		public TextRange lastSelectionRange;
		/**
		 * Offset where the name label was last painted; the name renderer writes it during
		 * painting, and -1 means no label is placed.
		 */
		public int lastNameOffset;
		public boolean lastNameInitialOnly = true;
		public DeferredTask lastNameJob;

		/**
		 * Set once setupAnnotationsForRoom has drawn for a remote driver; roomsChanged uses it to
		 * decide whether the whole handle must be dropped.
		 */
		public boolean hasAnnotation;

		/**
		 * Forgets what was drawn so the next setup redraws from scratch; it leaves the
		 * highlighters alone, so each caller here first runs removeAllAnnotations, and it keeps
		 * showingLocation.
		 */
		public void reset() {
			hasAnnotation = false;
			lastSelectionRange = null;
			lastNameOffset = -1;
			lastNameInitialOnly = true;
			if (lastNameJob != null) {
				lastNameJob.cancel();
				lastNameJob = null;
			}
		}
	}

	/**
	 * Document URI to the editor showing it; only URIs in here get drawn.
	 */
	private final Map<String, Editor> boundViewers = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * Room id to its drawing state.
	 */
	private final Map<String, AnnotationHandle> roomAnnotations = Collections
			.synchronizedMap(new HashMap<>());

	private final IClPresenceServiceClient presence;

	/**
	 * Set when the client service delivers the room service; roomsChanged can only fire after
	 * that, since the listener is registered in the same callback.
	 */
	private IClRoomService roomService;

	private final IClEditingEvents editingService;

	private final ClSession session;

	public ClAnnotationsHandler(ClSession session,
			IClPresenceServiceClient presenceService, IClEditingEvents events) {
		this.editingService = events;
		this.presence = presenceService;
		this.session = session;
		// The room service arrives asynchronously; handles are seeded for rooms that already have
		// a location, but nothing is drawn until connect binds an editor to their URI.
		session.clientService.getService(IClRoomService.class).thenAccept(svc -> {
			roomService = svc;
			svc.addRoomsChangedListener(ClAnnotationsHandler.this);

			svc.getRooms().thenAccept(rooms -> {
				for (Room next : rooms) {
					if (next.containsLocation()) {
						AnnotationHandle ann = new AnnotationHandle();
						ann.showingLocation = next.location;
						roomAnnotations.put(next.id, ann);
					}
				}
			});

		});

	}

	public void disconnect(String uri) {
		Editor editor = boundViewers.get(uri);
		if (editor == null) {
			return;
		}
		boundViewers.remove(uri);
		List<AnnotationHandle> match = roomAnnotations
				.values()
				.stream()
				.filter(h -> h.showingLocation != null
						&& h.showingLocation.location.equals(uri))
				.collect(Collectors.toList());
		// Highlighters are removed on the UI thread; each handle keeps its showingLocation so a
		// later connect for the same URI redraws it.
		match.forEach(handle -> {
			UIUtils.runInUIAsync(() -> {
				if (editor.isDisposed()) {
					return;
				}
				removeAllAnnotations(editor, handle);
				handle.reset();
			});
		});
	}

	/**
	 * A null editor is ignored and leaves any previous binding intact; otherwise a redraw is
	 * scheduled for each room currently showing this URI.
	 */
	public void connect(String uri, Editor editor) {
		if (editor == null) {
			return;
		}
		boundViewers.put(uri, editor);
		try {
			for (AnnotationHandle handle : roomAnnotations.values()) {
				if (handle.showingLocation != null
						&& handle.showingLocation.location.equals(uri)) {
					UIUtils.runInUIAsync(() -> setupAnnotationsForRoom(editor,
							handle));
				}
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}

	}

	/**
	 * The passed array is ignored; the room service's known rooms are used instead. Handles of
	 * rooms no longer known are dropped first, then each known room is reconciled with its handle.
	 */
	@Override
	public void roomsChanged(Room[] rooms) {

		Room[] room = roomService.getKnownRooms();
		Map<String, AnnotationHandle> toRemove = new HashMap<>();
		for (String nextRoomId : roomAnnotations.keySet()) {
			Room foundRoom = Arrays
					.stream(room)
					.filter(nextRoom -> nextRoom.id.equals(nextRoomId))
					.findAny().orElse(null);
			if (foundRoom == null) {
				toRemove.put(nextRoomId, roomAnnotations.get(nextRoomId));
			}
		}

		if (!toRemove.isEmpty()) {
			for (String roomId : toRemove.keySet()) {
				AnnotationHandle handle = toRemove.get(roomId);
				removeRoomAnnotation(roomId, handle);
			}
		}

		for (Room nextRoom : room) {
			// A room that lost its location has its highlighters cleared and showingLocation set
			// to null, only if its editor is still bound and alive; the handle stays in the map.
			if (!nextRoom.containsLocation()) {
				AnnotationHandle handle = roomAnnotations.get(nextRoom.id);
				if (handle != null && handle.showingLocation != null) {
					Editor editor = boundViewers.get(handle.showingLocation.location);
					UIUtils.runInUIAsync(() -> {
						if (editor != null && !editor.isDisposed()) {
							removeAllAnnotations(editor, handle);
							handle.reset();
							handle.showingLocation = null;
						}
					});
				}
			} else {
				AnnotationHandle handle = roomAnnotations.get(nextRoom.id);
				// An annotated handle is dropped entirely when the local participant has become
				// the driver, or when no participant equals the driver.
				if (handle != null && handle.hasAnnotation
						&& (session.participant.id.equals(nextRoom.driver())
								|| Arrays
										.stream(nextRoom.participants)
										.filter(next -> next
												.equals(nextRoom.driver()))
										.findAny().orElse(null) == null)) {
					removeRoomAnnotation(nextRoom.id, handle);
				} else if (handle == null
						|| !Objects.equals(nextRoom.location,
								handle.showingLocation)
						|| nextRoom.participants.length == 0) {
					// Reached for a new room, a moved location or a room with no participants; a
					// handle already showing the same location of a room with two participants
					// needs nothing. Work happens only if the new or the previous URI is bound.
					boolean render = boundViewers
							.containsKey(nextRoom.location.location);
					if (!render && handle != null
							&& handle.showingLocation != null) {
						render = boundViewers
								.containsKey(handle.showingLocation.location);
					}
					if (render) {
						// An empty room just loses its handle from the map.
						if (nextRoom.participants.length == 0) {
							roomAnnotations.remove(nextRoom.id);
						} else {
							String roomID = nextRoom.id;
							RoomLocation location = nextRoom.location;
							AnnotationHandle lHandle = handle;
							// New rooms get a handle now so the deferred task below can find it by
							// id.
							if (lHandle == null) {
								lHandle = new AnnotationHandle();
								roomAnnotations.put(roomID, lHandle);
							}
							// The handle is looked up again inside the task because a later
							// roomsChanged may have removed it before the task runs.
							editingService.runInEditor(location.location,
									false, false, h -> {
										AnnotationHandle rHandle = roomAnnotations
												.get(roomID);
										if (rHandle == null) {
											return;
										}

										// Moving to another URI clears highlighters from the old
										// editor; with no previous location only the references
										// are cleared. Staying on the same URI keeps the
										// highlighters so createAnnotation can reuse them.
										if (rHandle.showingLocation != null) {
											String previousUri = rHandle.showingLocation.location;
											String newUri = location.location;
											if (!previousUri.equals(newUri)) {
												Editor editor = boundViewers
														.get(rHandle.showingLocation.location);
												removeAllAnnotations(editor,
														rHandle);
												rHandle.reset();
											}
										} else {
											removeAllAnnotations(null,
													rHandle);
											rHandle.reset();
										}

										rHandle.showingLocation = location;

										Editor editor = boundViewers
												.get(location.location);
										if (editor != null) {
											setupAnnotationsForRoom(editor,
													rHandle);
										}

									});
						}
					}
				}

			}
		}

	}

	/**
	 * Clears every drawn highlighter in bound editors on the UI thread while keeping handles,
	 * locations and bindings, so a later setup can redraw.
	 */
	public void removeAnnotations() {
		UIUtils.runInUIAsync(() -> {
			for (Map.Entry<String, Editor> entry : boundViewers.entrySet()) {
				String uri = entry.getKey();
				Editor editor = entry.getValue();
				for (AnnotationHandle next : roomAnnotations.values()) {
					if (next.showingLocation != null
							&& uri.equals(next.showingLocation.location)) {
						removeAllAnnotations(editor, next);
						next.reset();
					}
				}
			}

		});
	}

	/**
	 * Runs on the UI thread with handle.showingLocation set. Converts the LSP selection to
	 * offsets, returns early when unchanged, then draws a beam for an empty selection or a gray
	 * box otherwise, plus a caret marker or the driver's name under the selection.
	 */
	private void setupAnnotationsForRoom(Editor editor, AnnotationHandle handle) {
		MarkupModel model = editor.getMarkupModel();
		Range newRange = handle.showingLocation.selection;

		Document doc = editor.getDocument();
		TextRange newSelectionRange = fromRange(newRange, doc);
		// A selection outside the document gives null and nothing is drawn.
		if (newSelectionRange == null) {
			return;
		}

		// Only non-empty selections, which own a box, are skipped here; carets fall through to the
		// label check below.
		if (handle.hasAnnotation
				&& handle.boxAnnotation != null
				&& newSelectionRange.equals(handle.lastSelectionRange)) {
			return;
		}

		handle.lastSelectionRange = newSelectionRange;

		// Shows the last driver's name, or Unknown when presence does not know the id; the name
		// must be non-empty because its first character is read.
		Participant match = presence
				.getParticipantByID(handle.showingLocation.lastDriver);
		String name = "Unknown";
		if (match != null) {
			name = match.name;
		}

		// compute cursor initial
		handle.initialText = String
				.valueOf(Character.toUpperCase(name.charAt(0)));
		handle.nameText = "" + name; //$NON-NLS-1$
		if (skipAnnotations) {
			return;
		}

		// local change?
		if (session.participant.id.equals(handle.showingLocation.lastDriver)) {
			// The local participant's own selection is not drawn, and hasAnnotation is not set
			// here.
			return;
		}

		// check if remote room
		Room room = roomService.getRoomByID(handle.showingLocation.roomID);
		// Beam and box are drawn only for a known room that is not the local one; the marker or
		// label below is drawn either way.
		if (room != null && !roomService.isMyRoom(room)) {
			// process selection text highlights
			if (newSelectionRange.getLength() == 0) {
				// empty selection: draw the beam
				if (handle.boxAnnotation != null) {
					model.removeHighlighter(handle.boxAnnotation);
					handle.boxAnnotation = null;
				}
				handle.beamAnnotation = createBeamAnnotation(handle,
						editor.getMarkupModel());

			} else {
				if (handle.beamAnnotation != null) {
					model.removeHighlighter(handle.beamAnnotation);
					handle.beamAnnotation = null;
				}

				// highlight selected area
				handle.boxAnnotation = createBoxAnnotation(newSelectionRange,
						handle, editor.getMarkupModel());
			}
		}

		// For a multi-line selection the label goes to the start of its last line, or of the line
		// before when the selection ends exactly at a line start. With lines starting at 0, 10 and
		// 20, selection 5..25 gives 20 and 5..20 gives 10.
		int newNameOffset = newSelectionRange.getStartOffset();
		if (newSelectionRange.getLength() > 0) {
			int line = doc.getLineNumber(newSelectionRange.getStartOffset());
			int end = doc.getLineNumber(newSelectionRange.getEndOffset());
			if (end != line) {
				int lastLineOffset = doc.getLineStartOffset(end);
				if (newSelectionRange.getEndOffset() > lastLineOffset) {
					newNameOffset = lastLineOffset;
				} else {
					newNameOffset = doc.getLineStartOffset(end - 1);
				}
			}
		}

		// process cursor highlights
		boolean useInitial = newSelectionRange.getLength() == 0;
		// lastNameOffset is -1 after a caret marker, so carets always redraw; a label is skipped
		// only when its painted offset matches.
		if (handle.hasAnnotation
				&& handle.lastNameInitialOnly == useInitial
				&& handle.lastNameOffset >= 0
				&& handle.lastNameOffset == newNameOffset) {
			return;
		}

		handle.lastNameInitialOnly = useInitial;
		if (handle.lastNameInitialOnly) {
			if (handle.nameAnnotation != null) {
				model.removeHighlighter(handle.nameAnnotation);
				handle.nameAnnotation = null;
			}
			handle.lastNameOffset = -1;
			// An empty document has no character to anchor the marker to, so any old marker is
			// removed instead.
			if (doc.getTextLength() > 0) {
				handle.initialAnnotation = createInitialAnnotation(handle,
						model);
			} else {
				if (handle.initialAnnotation != null) {
					model.removeHighlighter(handle.initialAnnotation);
					handle.initialAnnotation = null;
				}
			}
		} else {
			if (handle.initialAnnotation != null) {
				model.removeHighlighter(handle.initialAnnotation);
				handle.initialAnnotation = null;
			}

			// show selection end's name
			handle.nameAnnotation = createNameAnnotation(newSelectionRange,
					handle, model);
		}
		handle.hasAnnotation = true;
	}

	/**
	 * The handle leaves the map at once so later events no longer see it; its highlighters are
	 * cleared on the UI thread only if its editor is still bound.
	 */
	private void removeRoomAnnotation(String roomId, AnnotationHandle handle) {
		roomAnnotations.remove(roomId);
		UIUtils.runInUIAsync(() -> {
			if (handle.showingLocation != null) {
				Editor editor = boundViewers
						.get(handle.showingLocation.location);
				if (editor != null) {
					removeAllAnnotations(editor, handle);
					handle.reset();
				}
			}
		});
	}

	/**
	 * Removal errors are ignored, and the four references are nulled even for a null or disposed
	 * editor, so the next create builds fresh highlighters.
	 */
	private void removeAllAnnotations(Editor editor, AnnotationHandle handle) {
		if(editor != null && !editor.isDisposed()) {
			MarkupModel model = editor.getMarkupModel();
			try {
				if (handle.beamAnnotation != null) {
					model.removeHighlighter(handle.beamAnnotation);
				}
				if (handle.boxAnnotation != null) {
					model.removeHighlighter(handle.boxAnnotation);
				}
				if (handle.initialAnnotation != null) {
					model.removeHighlighter(handle.initialAnnotation);
				}
				if (handle.nameAnnotation != null) {
					model.removeHighlighter(handle.nameAnnotation);
				}
			} catch (Throwable e) {
			}
		}
		handle.beamAnnotation = null;
		handle.boxAnnotation = null;
		handle.initialAnnotation = null;
		handle.nameAnnotation = null;
	}

	private TextRange fromRange(Range range, Document doc) {
		try {
			int start = doc.getLineStartOffset(range.getStart().getLine())
					+ range.getStart().getCharacter();
			int end = doc.getLineStartOffset(range.getEnd().getLine())
					+ range.getEnd().getCharacter();
			return new TextRange(start, end);
		} catch (Exception e) {
			return null;
		}
	}

	private static final int UNDER_SELECTION_LAYER = 5999;

	/**
	 * Covers the character before the caret, or the first character at offset 0, with end capped
	 * at the text length; caret 7 gives range 6..7.
	 */
	private RangeHighlighter createBeamAnnotation(AnnotationHandle handle,
			MarkupModel model) {
		RangeHighlighter annotation = handle.beamAnnotation;

		int offset = handle.lastSelectionRange.getStartOffset();
		int start = offset == 0 ? offset : offset - 1;
		int end = Math.min(start + 1, model.getDocument().getTextLength());

		return createAnnotation(start, end, null, annotation, model, (e, h, g) -> {
			g.setColor(JBColor.red);
			// Paints a one-pixel red bar of line height at the highlighter's end, which is the
			// caret, or at 0 when the range starts at 0.
			int position = h.getStartOffset() == 0 ? 0 : h.getEndOffset();
			Point point = e.logicalPositionToXY(e
					.offsetToLogicalPosition(position));
			g.fillRect(point.x, point.y, 1, e.getLineHeight());
		});
	}

	/**
	 * Spans from the character before the caret to the start of the next line, or that single
	 * character on the last line.
	 */
	private RangeHighlighter createInitialAnnotation(AnnotationHandle handle,
			MarkupModel model) {
		RangeHighlighter annotation = handle.initialAnnotation;

		int offset = handle.lastSelectionRange.getStartOffset();
		int start = offset == 0 ? offset : offset - 1;
		int end = start + 1;

		Document doc = model.getDocument();

		int startLine = doc.getLineNumber(start);
		if (doc.getLineCount() > startLine + 1) {
			end = doc.getLineStartOffset(startLine + 1);
		}

		// Paints a red box with empty text at start plus one, the caret, or at 0 when the range
		// starts at 0; caret 1 also gives start 0, so its box sits at 0.
		return createAnnotation(start, end, null, annotation, model,
				(e,h,g) -> drawText("", (h.getStartOffset() == 0 ? 0 :(h.getStartOffset() + 1)), e, g));
	}

	/**
	 * A multi-line range not ending at a line start is stretched to the next line's start, so the
	 * renderer's repeat of setup's placement rule lands on the same line: with lines at 0, 10, 20,
	 * 30, selection 5..25 becomes 5..30 and still yields 20.
	 */
	private RangeHighlighter createNameAnnotation(TextRange range,
			AnnotationHandle handle, MarkupModel model) {
		RangeHighlighter annotation = handle.nameAnnotation;

		int start = range.getStartOffset();
		int end = range.getEndOffset();

		Document doc = model.getDocument();

		int startLine = doc.getLineNumber(start);
		int endLine = doc.getLineNumber(end);
		int endLineStart = doc.getLineStartOffset(endLine);

		// if range ends at the line start, just draw it over those chars
		if (startLine != endLine && endLineStart != end) {
			if (doc.getLineCount() > endLine + 1) {
				end = doc.getLineStartOffset(endLine + 1);
			}
		}

		return createAnnotation(start, end, null, annotation, model, (e, h, g) -> {
			int nameOffset = h.getStartOffset();
			if(h.getEndOffset() - h.getStartOffset() > 0) {
				int rangeStartLine = e.getDocument().getLineNumber(h.getStartOffset());
				int rangeEndLine = e.getDocument().getLineNumber(h.getEndOffset());
				if (rangeStartLine != rangeEndLine) {
					int lastLineOffset = e.getDocument().getLineStartOffset(rangeEndLine);
					if (h.getEndOffset() > lastLineOffset) {
						nameOffset = lastLineOffset;
					} else {
						nameOffset = e.getDocument().getLineStartOffset(rangeEndLine-1);
					}
				}
			}

			// Painting records the actual label offset, which setupAnnotationsForRoom compares to
			// skip redraws.
			handle.lastNameOffset = nameOffset;

			drawText(handle.nameText, nameOffset, e, g);

		});
	}

	/**
	 * Light gray background over the exact selection, with no custom renderer.
	 */
	private RangeHighlighter createBoxAnnotation(TextRange range,
			AnnotationHandle handle, MarkupModel model) {
		RangeHighlighter annotation = handle.boxAnnotation;

		int start = range.getStartOffset();
		int end = range.getEndOffset();

		return createAnnotation(start, end, JBColor.lightGray, annotation, model, null);
	}

	/**
	 * An existing highlighter is reused by removing it and re-adding it at the new offsets,
	 * keeping its first renderer; the renderer argument only applies to new ones. Re-adding
	 * happens only when the model is MarkupModelImpl.
	 */
	private RangeHighlighter createAnnotation(int start, int end, Color color,
			RangeHighlighter annotation, MarkupModel model, CustomHighlighterRenderer renderer) {
		// Without the extended model interface the old highlighter cannot be moved, so it is
		// removed and a new one built.
		if (!(model instanceof MarkupModelEx)) {
			try {
				model.removeHighlighter(annotation);
			} catch (Throwable e) {
			}
			annotation = null;
		}
		if (annotation == null) {
			annotation = createRangeHighlighter(start, end, color, model);
			if (renderer != null) {
				annotation.setCustomRenderer(renderer);
			}
		} else {
			MarkupModelEx modelEx = (MarkupModelEx) model;
			RangeHighlighterEx rangeEx = (RangeHighlighterEx) annotation;
			try {
				modelEx.removeHighlighter(rangeEx);
			} catch (Throwable e) {
			}

			if (modelEx instanceof MarkupModelImpl) {
				((MarkupModelImpl) modelEx).addRangeHighlighter(rangeEx, start,
						end, false, false, UNDER_SELECTION_LAYER);
			}
		}
		return annotation;
	}

	/**
	 * Only the background color is set, null meaning none, over the exact range on the shared
	 * layer.
	 */
	private RangeHighlighter createRangeHighlighter(int start, int end,
			Color color, MarkupModel model) {
		HighlighterTargetArea area = HighlighterTargetArea.EXACT_RANGE;

		AttributesFlyweight attrs = AttributesFlyweight.create(null, color, 0,
				null, null, Collections.emptyMap(), null);

		TextAttributes textAttrs = TextAttributes.fromFlyweight(attrs);

		return model.addRangeHighlighter(start, end,
				UNDER_SELECTION_LAYER, textAttrs, area);
	}

	/**
	 * Draws a red box just below the line at the offset, in a font two points smaller, with the
	 * text in white inside. Width is the text width or at least 10 pixels, plus one pixel padding
	 * per side.
	 */
	private void drawText(String text, int offset, Editor editor,
			Graphics g) {
		Font font = editor.getContentComponent().getFont();
		font = font.deriveFont((float) font.getSize() - 2);
		g.setFont(font);

		int padding = 1;
		int minWidth = 10;

		FontMetrics metrics = g.getFontMetrics(font);
		int initialHeight = metrics.getHeight();
		int actualInitialWidth = metrics.stringWidth(text);
		int initialWidth = Math.max(actualInitialWidth, minWidth);

		int rectangleHeight = initialHeight + 2 * padding;
		int rectangleWidth = initialWidth + 2 * padding;

		// Horizontal text offset inside the box: one pixel, plus half the gap when the text is
		// narrower than 10. A 4-pixel text gives a 12-pixel box and offset 1 + 3 = 4.
		int rightPadding = (rectangleWidth - initialWidth) / 2;
		if (actualInitialWidth < minWidth) {
			rightPadding += (minWidth - actualInitialWidth) / 2;
		}

		Point point = editor.logicalPositionToXY(editor
				.offsetToLogicalPosition(offset));
		int x = point.x;
		int y = point.y + editor.getLineHeight();
		g.setColor(JBColor.red);
		g.fillRect(x, y, rectangleWidth, rectangleHeight);

		if (!text.isEmpty()) {
			g.setColor(JBColor.white);
			// The baseline sits one pixel above the font height from the box top.
			g.drawString(text, x + rightPadding, y + initialHeight - padding);
		}
	}

}
