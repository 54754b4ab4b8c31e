package com.privavik.codetogether.ui.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Builds styled text for a JTextPane: plain, bold, italic, emphasised, gray and green runs, links
 * and buttons that run an action when clicked, line and paragraph breaks, and an indent for the
 * current line. The text is built in a document of its own and shown by {@link #applyNow()}.
 * <p>
 * {@link #setLineIndent(int)} indents the line being built (by that many pixels); every line break
 * starts the next line without indent again.
 */
public class StyledTextBuilder {

	/** Character attribute holding the Runnable of a link. */
	private static final Object LINK_ACTION = new Object() {
		@Override
		public String toString() {
			return "StyledTextBuilder.linkAction";
		}
	};
	/**
	 * This client property marks a pane that already has its link handler.
	 */
	private static final String LINK_HANDLER_PROPERTY = "StyledTextBuilder.linkHandler";

	private static final JBColor LINK_COLOR = namedColor("Link.activeForeground", 0x24, 0x70, 0xB3, 0x58, 0x9D, 0xF6);
	private static final JBColor GRAY_COLOR = namedColor("Label.disabledForeground", 0x80, 0x80, 0x80, 0x8C, 0x8C, 0x8C);
	private static final JBColor GREEN_COLOR = namedColor("ct.greenText", 0x38, 0x8E, 0x3C, 0x62, 0xB5, 0x43);

	private final JTextPane pane;
	private final DefaultStyledDocument document = new DefaultStyledDocument();
	private final Font font;
	private final Color foreground;
	private int lineIndent;
	private int lineStart;

	public StyledTextBuilder(JTextPane pane) {
		this.pane = pane;
		Font paneFont = pane.getFont();
		// A pane without a font falls back to 13-point Dialog, so base() always has a family and
		// size.
		this.font = paneFont != null ? paneFont : new Font(Font.DIALOG, Font.PLAIN, 13);
		this.foreground = pane.getForeground();
	}

	/**
	 * A colour from the look and feel's key, else the given light or dark default by theme.
	 */
	public static JBColor namedColor(String key, int r, int g, int b, int darkR, int darkG, int darkB) {
		return JBColor.namedColor(key, new JBColor(new Color(r, g, b), new Color(darkR, darkG, darkB)));
	}

	public void addText(String text) {
		append(text, base());
	}

	public void addBold(String text) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setBold(attributes, true);
		append(text, attributes);
	}

	public void addItalics(String text) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setItalic(attributes, true);
		append(text, attributes);
	}

	/**
	 * Bold and a little larger, for section headers.
	 */
	public void addEmphasis(String text) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setBold(attributes, true);
		// One point above the pane's font, e.g. 13 becomes 14.
		StyleConstants.setFontSize(attributes, font.getSize() + 1);
		append(text, attributes);
	}

	public void addGrayText(String text) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setForeground(attributes, GRAY_COLOR);
		append(text, attributes);
	}

	public void addGreenText(String text) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setForeground(attributes, GREEN_COLOR);
		append(text, attributes);
	}

	/**
	 * Underlined link text; a click runs the action on the UI thread.
	 */
	public void addLink(String text, Runnable action) {
		append(text, link(action));
	}

	public void addBoldLink(String text, Runnable action) {
		SimpleAttributeSet attributes = link(action);
		StyleConstants.setBold(attributes, true);
		append(text, attributes);
	}

	/**
	 * A button inside the text; pressing it runs the action on the UI thread.
	 */
	public void addButton(String text, Runnable action) {
		JButton button = new JButton(text);
		button.setFont(font);
		// The button is not focusable, so pressing it leaves keyboard focus where it was.
		button.setFocusable(false);
		button.setMargin(new Insets(1, 8, 1, 8));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// lines the button's text up with the text around it
		button.setAlignmentY(0.75f);
		button.addActionListener(e -> run(action));
		SimpleAttributeSet attributes = base();
		StyleConstants.setComponent(attributes, button);
		// The component attribute needs one character to sit on. The space shows as the button and
		// counts as one in length().
		append(" ", attributes);
	}

	public void addLineBreak() {
		append("\n", base());
	}

	/**
	 * Ends the line and leaves an empty one.
	 */
	public void addParagraphBreak() {
		append("\n\n", base());
	}

	/**
	 * Indents the line being built by the given number of pixels, until the next line break.
	 */
	public void setLineIndent(int indent) {
		// Negative indents are clamped to 0.
		this.lineIndent = Math.max(0, indent);
	}

	/**
	 * Number of characters added so far (a button counts as one).
	 */
	public int length() {
		return document.getLength();
	}

	/**
	 * Shows the text in the pane (read-only, links clickable). Runs at once on the UI thread or
	 * while the pane is not on screen yet, otherwise later on the UI thread.
	 */
	public void applyNow() {
		// The last line has no break after it, so its indent is applied only here.
		indentLine(document.getLength());
		Runnable apply = () -> {
			pane.setEditable(false);
			// Setting the document is skipped when the pane already shows this builder's document.
			if (pane.getStyledDocument() != document) {
				pane.setStyledDocument(document);
			}
			installLinkHandler(pane);
			pane.revalidate();
			pane.repaint();
		};
		// A pane not yet on screen is filled at once, so the text is there before it is first laid
		// out.
		if (SwingUtilities.isEventDispatchThread() || !pane.isDisplayable()) {
			apply.run();
		} else {
			SwingUtilities.invokeLater(apply);
		}
	}

	private SimpleAttributeSet base() {
		// A new set each call, so styling added for one run never reaches another.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attributes, font.getFamily());
		StyleConstants.setFontSize(attributes, font.getSize());
		if (foreground != null) {
			StyleConstants.setForeground(attributes, foreground);
		}
		return attributes;
	}

	private SimpleAttributeSet link(Runnable action) {
		SimpleAttributeSet attributes = base();
		StyleConstants.setForeground(attributes, LINK_COLOR);
		StyleConstants.setUnderline(attributes, true);
		if (action != null) {
			// Without an action the text looks like a link but carries no attribute. It gets no
			// hand cursor and does nothing on click.
			attributes.addAttribute(LINK_ACTION, action);
		}
		return attributes;
	}

	private void append(String text, AttributeSet attributes) {
		if (text == null || text.isEmpty()) {
			return;
		}
		try {
			int offset = document.getLength();
			document.insertString(offset, text, attributes);
			// Every break ends a line. E.g. "\n\n" at offset 10 indents the line ending at 10,
			// then the empty line at 11 with indent 0, and the next line starts at 12.
			for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
				indentLine(offset + i);
				lineStart = offset + i + 1;
				lineIndent = 0;
			}
		} catch (BadLocationException e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Gives the line from lineStart to end the current indent.
	 */
	private void indentLine(int end) {
		SimpleAttributeSet paragraph = new SimpleAttributeSet();
		StyleConstants.setLeftIndent(paragraph, lineIndent);
		// With length 0 (an empty line), the paragraph holding lineStart still gets the indent.
		document.setParagraphAttributes(lineStart, Math.max(0, end - lineStart), paragraph, false);
	}

	private static void run(Runnable action) {
		if (action == null) {
			return;
		}
		try {
			action.run();
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * One handler per pane, whatever document it shows: clicks on link text run the link's
	 * action, and the cursor turns into a hand over links.
	 */
	private static void installLinkHandler(JTextPane pane) {
		// applyNow may run many times on one pane. A second handler would run each link action
		// twice.
		if (pane.getClientProperty(LINK_HANDLER_PROPERTY) != null) {
			return;
		}
		LinkHandler handler = new LinkHandler(pane);
		pane.putClientProperty(LINK_HANDLER_PROPERTY, handler);
		pane.addMouseListener(handler);
		pane.addMouseMotionListener(handler);
	}

	private static final class LinkHandler extends MouseAdapter {
		private final JTextPane pane;

		LinkHandler(JTextPane pane) {
			this.pane = pane;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			Runnable action = actionAt(e.getPoint());
			if (action != null) {
				e.consume();
				run(action);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Cursor cursor = actionAt(e.getPoint()) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
					: Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			// Predefined cursors are shared instances, so the identity check avoids setting the
			// same cursor on every move.
			if (pane.getCursor() != cursor) {
				pane.setCursor(cursor);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			pane.setCursor(Cursor.getDefaultCursor());
		}

		/**
		 * The link action of the character under the point, if any. The position the view gives
		 * is the nearest gap between characters, so the characters on both sides are checked
		 * against the point.
		 */
		private Runnable actionAt(Point point) {
			StyledDocument doc = pane.getStyledDocument();
			int position = pane.viewToModel2D(point);
			if (position < 0) {
				return null;
			}
			// E.g. a point on the right half of character 5 gives position 6, so characters 5 and
			// 6 are checked. covers() then keeps only the one really under the point.
			for (int candidate = position - 1; candidate <= position; candidate++) {
				if (candidate < 0 || candidate >= doc.getLength()) {
					continue;
				}
				Element element = doc.getCharacterElement(candidate);
				Object action = element.getAttributes().getAttribute(LINK_ACTION);
				if (action instanceof Runnable && covers(candidate, point)) {
					return (Runnable) action;
				}
			}
			return null;
		}

		private boolean covers(int offset, Point point) {
			try {
				Rectangle2D start = pane.modelToView2D(offset);
				Rectangle2D end = pane.modelToView2D(offset + 1);
				if (start == null || end == null) {
					return false;
				}
				Rectangle area;
				// On the same line, the next character's x is where this one ends.
				if (end.getY() == start.getY() && end.getX() > start.getX()) {
					area = new Rectangle((int) start.getX(), (int) start.getY(),
							(int) Math.ceil(end.getX() - start.getX()), (int) Math.ceil(start.getHeight()));
				} else {
					// the character ends a wrapped line: it reaches to the right edge
					area = new Rectangle((int) start.getX(), (int) start.getY(), pane.getWidth(),
							(int) Math.ceil(start.getHeight()));
				}
				return area.contains(point);
			} catch (BadLocationException e) {
				return false;
			}
		}
	}
}
