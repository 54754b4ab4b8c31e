// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The launcher's reader of painted text: a Graphics2D that paints through to an image and keeps the strings drawn,
// so that `window` can print a tree row as its renderer paints it.
package com.intellij.idea;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;

/** Everything is passed to an image's graphics; the strings drawn are also kept, in order. */
final class PaintedText extends Graphics2D {
	private final Graphics2D g;
	private final List<String> texts;

	private PaintedText(Graphics2D g, List<String> texts) {
		this.g = g;
		this.texts = texts;
	}

	/** The strings the component paints at that size, joined by two spaces. */
	static String of(java.awt.Component component, JComponent owner, int width, int height) {
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		PaintedText recorder = new PaintedText(image.createGraphics(), new ArrayList<>());
		new CellRendererPane().paintComponent(recorder, component, owner, 0, 0, width, height, true);
		recorder.dispose();
		return String.join("  ", recorder.texts);
	}

	private void keep(String text) {
		if (text != null && !text.isBlank()) {
			texts.add(text.trim());
		}
	}

	public void drawString(String str, int x, int y) { keep(str); g.drawString(str, x, y); }
	public void drawString(String str, float x, float y) { keep(str); g.drawString(str, x, y); }
	public void drawString(AttributedCharacterIterator iterator, int x, int y) { keep(text(iterator)); g.drawString(iterator, x, y); }
	public void drawString(AttributedCharacterIterator iterator, float x, float y) { keep(text(iterator)); g.drawString(iterator, x, y); }

	private static String text(AttributedCharacterIterator it) {
		StringBuilder text = new StringBuilder();
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
			text.append(c);
		}
		// The iterator is rewound to its first character before the delegate draws it, so the
		// drawing starts from the beginning of the text.
		it.first();
		return text.toString();
	}

	/**
	 * Unlike a plain Graphics.create copy, which is independent of its parent, this copy writes
	 * into the same texts list, so strings painted through the copies Swing makes while painting a
	 * component are kept too.
	 */
	public Graphics create() { return new PaintedText((Graphics2D) g.create(), texts); }
	public AffineTransform getTransform() { return g.getTransform(); }
	public Color getBackground() { return g.getBackground(); }
	public Color getColor() { return g.getColor(); }
	public Composite getComposite() { return g.getComposite(); }
	public Font getFont() { return g.getFont(); }
	public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
	public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
	public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
	public Object getRenderingHint(RenderingHints.Key hintKey) { return g.getRenderingHint(hintKey); }
	public Paint getPaint() { return g.getPaint(); }
	public Rectangle getClipBounds() { return g.getClipBounds(); }
	public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
	public Shape getClip() { return g.getClip(); }
	public Stroke getStroke() { return g.getStroke(); }
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return g.drawImage(img, xform, obs); }
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { return g.drawImage(img, x, y, bgcolor, observer); }
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) { return g.drawImage(img, x, y, observer); }
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { return g.drawImage(img, x, y, width, height, bgcolor, observer); }
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { return g.drawImage(img, x, y, width, height, observer); }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer); }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return g.hit(rect, s, onStroke); }
	public void addRenderingHints(Map<?, ?> hints) { g.addRenderingHints(hints); }
	public void clearRect(int x, int y, int width, int height) { g.clearRect(x, y, width, height); }
	public void clip(Shape s) { g.clip(s); }
	public void clipRect(int x, int y, int width, int height) { g.clipRect(x, y, width, height); }
	public void copyArea(int x, int y, int width, int height, int dx, int dy) { g.copyArea(x, y, width, height, dx, dy); }
	public void dispose() { g.dispose(); }
	public void draw(Shape s) { g.draw(s); }
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { g.drawArc(x, y, width, height, startAngle, arcAngle); }
	/**
	 * Glyph vectors are painted but not kept, so text a renderer paints this way does not appear
	 * in the string that of returns.
	 */
	public void drawGlyphVector(GlyphVector glyphVector, float x, float y) { g.drawGlyphVector(glyphVector, x, y); }
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { g.drawImage(img, op, x, y); }
	public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
	public void drawOval(int x, int y, int width, int height) { g.drawOval(x, y, width, height); }
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { g.drawPolygon(xPoints, yPoints, nPoints); }
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { g.drawPolyline(xPoints, yPoints, nPoints); }
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) { g.drawRenderableImage(img, xform); }
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) { g.drawRenderedImage(img, xform); }
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
	public void fill(Shape s) { g.fill(s); }
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { g.fillArc(x, y, width, height, startAngle, arcAngle); }
	public void fillOval(int x, int y, int width, int height) { g.fillOval(x, y, width, height); }
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { g.fillPolygon(xPoints, yPoints, nPoints); }
	public void fillRect(int x, int y, int width, int height) { g.fillRect(x, y, width, height); }
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
	public void rotate(double theta) { g.rotate(theta); }
	public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
	public void scale(double sx, double sy) { g.scale(sx, sy); }
	public void setBackground(Color color) { g.setBackground(color); }
	public void setClip(Shape clip) { g.setClip(clip); }
	public void setClip(int x, int y, int width, int height) { g.setClip(x, y, width, height); }
	public void setColor(Color c) { g.setColor(c); }
	public void setComposite(Composite comp) { g.setComposite(comp); }
	public void setFont(Font font) { g.setFont(font); }
	public void setPaint(Paint paint) { g.setPaint(paint); }
	public void setPaintMode() { g.setPaintMode(); }
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { g.setRenderingHint(hintKey, hintValue); }
	public void setRenderingHints(Map<?, ?> hints) { g.setRenderingHints(hints); }
	public void setStroke(Stroke s) { g.setStroke(s); }
	public void setTransform(AffineTransform Tx) { g.setTransform(Tx); }
	public void setXORMode(Color c1) { g.setXORMode(c1); }
	public void shear(double shx, double shy) { g.shear(shx, shy); }
	public void transform(AffineTransform Tx) { g.transform(Tx); }
	public void translate(double tx, double ty) { g.translate(tx, ty); }
	public void translate(int x, int y) { g.translate(x, y); }
}
