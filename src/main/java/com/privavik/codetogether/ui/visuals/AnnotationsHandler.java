/*
 * Draws where each remote room's driver is working, as highlighters in the bound editors. The
 * caret shows as a thin red beam or the selection as a grey box, and a red tag below the text
 * carries either nothing or the driver's name. roomsChanged keeps one AnnotationHandle per room
 * id, while connect and disconnect track which Editor is bound to each document uri. Highlighters
 * are changed only inside UI-thread tasks or editor callbacks. Each handle caches its last range
 * and name offset so an unchanged selection is not redrawn.
 */
package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EditorUtils;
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
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AnnotationsHandler implements IRoomService.IRoomsChangedListener {

	/**
	 * Checked only in setupAnnotationsForRoom; when true, the beam and box are skipped but the
	 * name or initial tag is still drawn.
	 */
	private static final boolean skipAnnotations = false;

    // one layer below the selection layer
    private static final int UNDER_SELECTION_LAYER = 5999;
    
    /**
     * Per-room drawing state: the highlighters currently placed for the room plus the cached
     * placement used to skip redundant redraws.
     */
    private static class AnnotationHandle {
		RangeHighlighter beamAnnotation = null;
		RangeHighlighter boxAnnotation = null;
		RangeHighlighter nameAnnotation = null;
		RangeHighlighter initialAnnotation = null;
		String nameText = null;
		String initialText = null;

		/**
		 * Last location applied to this handle; its uri picks the bound editor that holds the
		 * highlighters, and null means the handle draws nowhere.
		 */
		RoomLocation showingLocation;
		public TextRange lastSelectionRange;
		/**
		 * -1 while no name tag is placed; the name renderer overwrites it on each paint with the
		 * offset it actually drew at.
		 */
		public int lastNameOffset;
		public boolean lastNameInitialOnly = true;
		public DeferredTask lastNameJob;
		/**
		 * Set once setupAnnotationsForRoom has drawn; while false the early returns that skip
		 * unchanged ranges cannot fire.
		 */
		public boolean hasAnnotation;
		
    	/**
    	 * Clears only the cached placement; highlighters must be removed first with
    	 * removeAllAnnotations, and showingLocation is left for the caller to change.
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
	 * Document uri to the editor showing it; read both from service callbacks and from UI tasks,
	 * hence the synchronized wrapper.
	 */
	private final Map<String, Editor> boundViewers = Collections
			.synchronizedMap(new HashMap<String, Editor>());
	/**
	 * Room id to drawing handle, seeded from the rooms known at startup and then kept in step by
	 * roomsChanged.
	 */
	private final Map<String, AnnotationHandle> roomAnnotations = Collections
			.synchronizedMap(new HashMap<String, AnnotationHandle>());

	private final IPresenceService presence;
	/**
	 * Assigned when the service future completes, before this listener is registered and before
	 * any handle exists, so code reached through handles sees it set.
	 */
	private IRoomService roomService;
	private final IEditingService editingService;

	public AnnotationsHandler(Session session,
			IPresenceService presenceService, IEditingService editingService) {
		this.editingService = editingService;
		this.presence = presenceService;
		// Seeds a handle for each already-known room that has a location without drawing anything;
		// drawing waits until an editor for that uri connects.
		session.clientService.getService(IRoomService.class)
				.thenAccept(service -> {
					roomService = service;
					service.addRoomsChangedListener(this);
					for (Room next : service.getKnownRooms()) {
						if (next.containsLocation()) {
							AnnotationHandle ann = new AnnotationHandle();
							ann.showingLocation = next.location;
							roomAnnotations.put(next.id, ann);
						}
					}
				});
	}

	/**
	 * Every handle showing this uri is cleared and reset, so each room can be redrawn on reconnect.
	 */
	public void disconnect(String uri) {
		Editor editor = boundViewers.get(uri);
		if (editor == null)
			return;
		boundViewers.remove(uri);

		// Removal is queued per handle on the UI thread, and the captured editor is checked again
		// there because it may have been disposed meanwhile.
		roomAnnotations.values().stream()
				.filter(h -> h.showingLocation != null
							&& h.showingLocation.location.equals(uri))
				.forEach(
				(AnnotationHandle handle) -> {
					UIUtils.runInUIAsync(() -> {
							if (editor.isDisposed())
								return;
							removeAllAnnotations(editor, handle);
							handle.reset();
					});
				});
	}

	/**
	 * The binding is stored before the loop so roomsChanged calls that arrive later also find this
	 * editor; each matching handle is drawn in its own UI task.
	 */
	public void connect(String uri, Editor editor) {
		if (editor == null)
			return;
		EditorUtils.editorConnectedOpened(editor);
		boundViewers.put(uri, editor);
		try {
			for (AnnotationHandle handle : roomAnnotations.values()) {
				if (handle.showingLocation != null
						&& handle.showingLocation.location.equals(uri)) {
						UIUtils.runInUIAsync(() -> {
							setupAnnotationsForRoom(editor, handle);
						});
				}
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Reconciles handles with the service's current known rooms rather than the argument: handles
	 * of vanished rooms are dropped, rooms without a location are cleared, a room whose driver is
	 * the host or absent loses its annotation, and a moved or empty room is redrawn.
	 */
	@Override
	public void roomsChanged(Room[] rooms) {
		Room[] room = roomService.getKnownRooms();
        // Collected first and removed afterwards so roomAnnotations is not modified while its key
        // set is iterated.
        Map<String, AnnotationHandle> toRemove = new HashMap<>();
        for (String nextRoomId : roomAnnotations.keySet()) {
            Room foundRoom = Arrays.stream(room)
                    .filter(nextRoom -> nextRoom.id.equals(nextRoomId))
                    .findAny()
                    .orElse(null);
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
			// The handle is cleared and detached from its location but kept in the map, so a later
			// location can reuse it.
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
				// Fires when the driver is "host" or is not among the participants, e.g. a driver
				// id that has left the participants array.
				if (handle != null && handle.hasAnnotation
	                && ("host".equals(nextRoom.driver()) || Arrays.stream(nextRoom.participants)
	                        .filter(next -> next.equals(nextRoom.driver()))
	                        .findAny()
	                        .orElse(null) == null
	                )
	            ) {
					removeRoomAnnotation(nextRoom.id, handle);
				} else if (handle == null
	                || !Objects.equals(nextRoom.location, handle.showingLocation)
	                || nextRoom.participants.length == 0
	            ) {
					// Only rooms whose new or previous document is open in a bound editor are
					// touched; otherwise the handle is left unchanged.
					boolean render = boundViewers
							.containsKey(nextRoom.location.location);
					if (!render && handle != null
							&& handle.showingLocation != null)
						render = boundViewers.containsKey(handle.showingLocation.location);
					if (render) {
						// An empty room's handle is dropped from the map without touching its
						// highlighters.
						if (nextRoom.participants.length == 0)
							roomAnnotations.remove(nextRoom.id);
						else {
							String roomID = nextRoom.id;
							RoomLocation location = nextRoom.location;
							AnnotationHandle lHandle = handle;
							if (lHandle == null) {
								lHandle = new AnnotationHandle();
								roomAnnotations.put(roomID, lHandle);
							}
							
							try {
								// The callback looks the handle up again by id because it may have
								// been removed before the editor runs it; if the document cannot
								// be opened the new handle stays without a location.
								editingService.runInEditor(location.location, false, false, h -> {
									AnnotationHandle rHandle = roomAnnotations.get(roomID);
									if (rHandle == null)
										return;

									// When the document changed, highlighters are removed from the
									// old editor first; with no previous location there is no
									// editor, so only the references are dropped.
									if (rHandle.showingLocation != null) {
										String previousUri = rHandle.showingLocation.location;
										String newUri = location.location;
										if (!previousUri.equals(newUri)) {
											Editor editor = boundViewers.get(rHandle.showingLocation.location);
											removeAllAnnotations(editor, rHandle);
											rHandle.reset();
										}
									} else {
										removeAllAnnotations(null, rHandle);
										rHandle.reset();
									}
		
									rHandle.showingLocation = location;
									Editor editor = boundViewers.get(location.location);
									if (editor != null) {
											setupAnnotationsForRoom(editor, rHandle);
									}
								});
							} catch (FileNotFoundException e) {
								// ignore
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears every handle drawn in a bound editor but keeps the bindings and handles, so a later
	 * connect or roomsChanged can draw them again.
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
	 * Runs on the UI thread: converts the handle's selection to offsets, resolves the driver's
	 * name, places the beam or box, then the initial or name tag, skipping work when nothing
	 * moved.
	 */
	private void setupAnnotationsForRoom(Editor editor, AnnotationHandle handle) {
		MarkupModel model = editor.getMarkupModel();
		Range newRange = handle.showingLocation.selection;
		Document doc = editor.getDocument();
		// Null when the selection lies outside this document, e.g. a line past the end; nothing is
		// drawn then.
		TextRange newSelectionRange = fromRange(newRange, doc);
		if (newSelectionRange == null)
			return;
		
		// Only a box can be skipped here; an empty selection always reaches the beam code again.
		if (handle.hasAnnotation && handle.boxAnnotation != null
				&& newSelectionRange.equals(handle.lastSelectionRange)) {
			return;
		}
		
		handle.lastSelectionRange = newSelectionRange;
		
		// The label is the participant's name, "Host" for the host id, and "Unknown" otherwise.
		Participant match = presence.getParticipantByID(handle.showingLocation.lastDriver);
		String name = "Unknown";
		if (match == null && "host".equals(handle.showingLocation.lastDriver)) {
			name = "Host";
		} else if (match != null) {
			name = match.name;
		}
		
		handle.initialText = String.valueOf(Character.toUpperCase(name.charAt(0)));
		handle.nameText = name;
		
		// For the host the texts are stored but nothing is drawn and hasAnnotation stays
		// unchanged.
		if ("host".equals(handle.showingLocation.lastDriver)) {
			return;
		}
		Room room = roomService.getRoomByID(handle.showingLocation.roomID);

		// Beam and box are drawn only in rooms without the host.
		if (!skipAnnotations && room != null && !room.containsHost()) {
			if (newSelectionRange.getLength() == 0) {
				if (handle.boxAnnotation != null) {
					model.removeHighlighter(handle.boxAnnotation);
					handle.boxAnnotation = null;
				}
	
				// An empty document has no offset for the beam to attach to.
				if (doc.getTextLength() > 0) {
					handle.beamAnnotation = createBeamAnnotation(handle, editor.getMarkupModel());
				} else if (handle.beamAnnotation != null) {
					model.removeHighlighter(handle.beamAnnotation);
					handle.beamAnnotation = null;
				}
			} else {
				if (handle.beamAnnotation != null) {
					model.removeHighlighter(handle.beamAnnotation);
					handle.beamAnnotation = null;
				}
	
				handle.boxAnnotation = createBoxAnnotation(newSelectionRange, handle,
						editor.getMarkupModel());
			}
		}

		int newNameOffset = newSelectionRange.getStartOffset();
		if (newSelectionRange.getLength() > 0) {
			int line = doc.getLineNumber(newSelectionRange.getStartOffset());
			int end = doc.getLineNumber(newSelectionRange.getEndOffset());
			if (end != line) {
				int lastLineOffset = doc.getLineStartOffset(end);
				if (newSelectionRange.getEndOffset() > lastLineOffset)
					newNameOffset = lastLineOffset;
				else
					newNameOffset = doc.getLineStartOffset(end - 1);
			}
		}
		
		// In initial-only mode lastNameOffset is -1, so this skip applies only to an unchanged
		// name tag.
		boolean useInitial = newSelectionRange.getLength() == 0;
		if (handle.hasAnnotation && handle.lastNameInitialOnly == useInitial
				&& handle.lastNameOffset >= 0 && handle.lastNameOffset == newNameOffset) {
			return;
		}
		
		handle.lastNameInitialOnly = useInitial;
		
		if (handle.lastNameInitialOnly) {
			if (handle.nameAnnotation != null) {
				model.removeHighlighter(handle.nameAnnotation);
				handle.nameAnnotation = null;
			}
			handle.lastNameOffset = -1;
			
			// An empty document has no character for the tag to attach to, so any old tag is
			// removed instead.
			if (doc.getTextLength() > 0) {
				handle.initialAnnotation = createInitialAnnotation(handle, model);
			} else if (handle.initialAnnotation != null) {
				model.removeHighlighter(handle.initialAnnotation);
				handle.initialAnnotation = null;
			}
		} else {
			if (handle.initialAnnotation != null) {
				model.removeHighlighter(handle.initialAnnotation);
				handle.initialAnnotation = null;
			}
			
			handle.nameAnnotation = createNameAnnotation(newSelectionRange, handle,
					model);
		}
		
		handle.hasAnnotation = true;
	}

	/**
	 * The map entry goes immediately; highlighters are cleared later on the UI thread, and only if
	 * the handle's editor is still bound.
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
	 * Errors from the markup model are ignored, and the references are nulled even for a null or
	 * disposed editor, so passing null just forgets the highlighters.
	 */
	private void removeAllAnnotations(Editor editor, AnnotationHandle handle) {
		if (editor != null && !editor.isDisposed()) {
			MarkupModel model = editor.getMarkupModel();
			try {
				if (handle.beamAnnotation != null)
					model.removeHighlighter(handle.beamAnnotation);
				if (handle.boxAnnotation != null)
					model.removeHighlighter(handle.boxAnnotation);
				if (handle.initialAnnotation != null)
					model.removeHighlighter(handle.initialAnnotation);
				if (handle.nameAnnotation != null)
					model.removeHighlighter(handle.nameAnnotation);
			} catch (Throwable e) {
			}
		}
		handle.beamAnnotation = null;
		handle.boxAnnotation = null;
		handle.initialAnnotation = null;
		handle.nameAnnotation = null;
	}

	/**
	 * Offset is line start plus character, e.g. a line starting at 40 with character 5 gives 45;
	 * the character is not clamped to the line, and any exception, such as a line past the end,
	 * yields null.
	 */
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

	/**
	 * One-character highlighter on the character before the caret, or the first one at offset 0,
	 * so it moves with edits; caret at 10 gives 9..10 and the bar is painted at the highlighter
	 * end, 10.
	 */
	private RangeHighlighter createBeamAnnotation(AnnotationHandle handle,
			MarkupModel model) {
		RangeHighlighter annotation = handle.beamAnnotation;

		int offset = handle.lastSelectionRange.getStartOffset();
		int start = offset == 0 ? offset : offset - 1;
		int end = start + 1;
		return createAnnotation(start, end, null, annotation, model,
				(editor, highlighter, g) -> {
					g.setColor(JBColor.red);
					int offsetApplied = highlighter.getStartOffset() == 0
							? 0 : highlighter.getEndOffset();
					Point p = editor.logicalPositionToXY(editor
							.offsetToLogicalPosition(offsetApplied));
					g.fillRect(p.x, p.y, 1, editor.getLineHeight());
				});

	}

	/**
	 * Spans from the character before the caret to the next line's start; the renderer paints an
	 * empty red tag under the caret offset, e.g. caret 10 on a line whose next line starts at 20
	 * gives highlighter 9..20 and a tag under offset 10.
	 */
	private RangeHighlighter createInitialAnnotation(AnnotationHandle handle, MarkupModel model) {
		RangeHighlighter annotation = handle.initialAnnotation;

		int offset = handle.lastSelectionRange.getStartOffset();
		int start = offset == 0 ? offset : offset - 1;
		int end = start + 1;
		
		Document doc = model.getDocument();
		int startLine = doc.getLineNumber(start);
		if (doc.getLineCount() > startLine + 1) {
			end = doc.getLineStartOffset(startLine + 1);
		}
		return createAnnotation(start, end, null, annotation, model,
				(editor, highlighter, g) -> {
					int drawingOffset = (highlighter.getStartOffset() == 0
							? 0 : highlighter.getStartOffset() + 1);
					drawText("", drawingOffset, editor, g);
				});
	}

	private RangeHighlighter createNameAnnotation(TextRange range,
			AnnotationHandle handle, MarkupModel model) {
		RangeHighlighter annotation = handle.nameAnnotation;

		int start = range.getStartOffset();
		int end = range.getEndOffset();
		
		Document doc = model.getDocument();
		int startLine = doc.getLineNumber(start);
		int endLine = doc.getLineNumber(end);
		int endLineStart = doc.getLineStartOffset(endLine);
		
		if (startLine != endLine) {
			if (endLineStart != end) {
				if (doc.getLineCount() > endLine + 1) {
					end = doc.getLineStartOffset(endLine + 1);
				}
			}
		}
		
		return createAnnotation(start, end, null, annotation, model,
				(editor, highlighter, g) -> {
					int nameOffset = highlighter.getStartOffset();
					if (highlighter.getEndOffset() - highlighter.getStartOffset() > 0) {
						int rangeStartLine = editor.getDocument().getLineNumber(highlighter.getStartOffset());
						int rangeEndLine = editor.getDocument().getLineNumber(highlighter.getEndOffset());
						if (rangeStartLine != rangeEndLine) {
							int lastLineOffset = editor.getDocument().getLineStartOffset(rangeEndLine);
							if (highlighter.getEndOffset() > lastLineOffset)
								nameOffset = lastLineOffset;
							else
								nameOffset = editor.getDocument().getLineStartOffset(rangeEndLine - 1);
						}
					}
					// Updating the cache here keeps the skip check in setupAnnotationsForRoom in
					// step with edits that shift the highlighter.
					handle.lastNameOffset = nameOffset;
					
					drawText(handle.nameText, nameOffset,
							editor, g);
				});
	}

	/**
	 * Light grey background over the exact selection, with no custom renderer.
	 */
	private RangeHighlighter createBoxAnnotation(TextRange range,
			AnnotationHandle handle, MarkupModel model) {
		RangeHighlighter annotation = handle.boxAnnotation;

		int start = range.getStartOffset();
		int end = range.getEndOffset();

		return createAnnotation(start, end, JBColor.lightGray, annotation,
				model, null);
	}

	/**
	 * A new highlighter gets the renderer attached; an existing one on a MarkupModelEx is removed
	 * and the same object re-added at the new range on the under-selection layer, keeping its
	 * renderer, which happens only for a MarkupModelImpl.
	 */
	private RangeHighlighter createAnnotation(int start, int end,
			Color color, RangeHighlighter annotation, MarkupModel model,
			CustomHighlighterRenderer renderer) {
		// Other model types cannot move a highlighter, so the old one, possibly null, is removed
		// with errors ignored and a fresh one is made.
		if (!(model instanceof MarkupModelEx)) {
			try {
				model.removeHighlighter(annotation);
			} catch (Throwable e) {
			}
			annotation = null;
		}

		if (annotation == null) {
			annotation = createRangeHighlighter(start, end, color, model);
			if (renderer != null)
				annotation.setCustomRenderer(renderer);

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
	 * EXACT_RANGE highlighter whose only attribute is the given colour as background; with a null
	 * colour it shows nothing by itself and relies on its renderer.
	 */
	private RangeHighlighter createRangeHighlighter(int start, int end,
			Color color, MarkupModel model) {
		HighlighterTargetArea area = HighlighterTargetArea.EXACT_RANGE;

		AttributesFlyweight attrs = AttributesFlyweight.create(null,
				color,
				0,
				null,
				null,
				Collections.emptyMap(),
				null);

		TextAttributes textAttrs = TextAttributes.fromFlyweight(attrs);

		return model.addRangeHighlighter(start, end,
				UNDER_SELECTION_LAYER, textAttrs, area);
	}

	/**
	 * Paints a red tag just below the offset's line in a font two points smaller, at least 10 px
	 * wide plus 1 px padding per side. E.g. text 4 px wide gives a 12 px box, with the white text
	 * at x plus 1 plus 3; empty text paints only the box.
	 */
	private void drawText(String text, int offset, Editor editor, Graphics g) {
		Font font = editor.getContentComponent().getFont();
		font = font.deriveFont((float) (font.getSize() - 2));
		g.setFont(font);

		int padding = 1;
		int minWidth = 10;

		FontMetrics metrics = g.getFontMetrics(font);
		int initialHeight = metrics.getHeight();
		int actualInitialWidth = metrics.stringWidth(text);
		int initialWidth = Math.max(actualInitialWidth, minWidth);

		int rectangleHeight = (padding * 2) + initialHeight;
		int rectangleWidth = (padding * 2) + initialWidth;

		int rightPadding = (rectangleWidth - initialWidth) / 2;
		if (actualInitialWidth < minWidth)
			rightPadding += (minWidth - actualInitialWidth) / 2;

		Point point = editor.logicalPositionToXY(editor.offsetToLogicalPosition(offset));
		int x = point.x;
		// Adding one line height moves the tag from the top of the offset's line to just below it.
		int y = point.y + editor.getLineHeight();

		g.setColor(JBColor.red);
		g.fillRect(x, y, rectangleWidth, rectangleHeight);

		if (!text.isEmpty()) {
			g.setColor(JBColor.white);
			g.drawString(text, x + rightPadding, y + initialHeight - padding);
		}
	}
}
