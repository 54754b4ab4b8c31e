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

	public void drawString(String a0, int a1, int a2) { keep(a0); g.drawString(a0, a1, a2); }
	public void drawString(String a0, float a1, float a2) { keep(a0); g.drawString(a0, a1, a2); }
	public void drawString(AttributedCharacterIterator a0, int a1, int a2) { keep(text(a0)); g.drawString(a0, a1, a2); }
	public void drawString(AttributedCharacterIterator a0, float a1, float a2) { keep(text(a0)); g.drawString(a0, a1, a2); }

	private static String text(AttributedCharacterIterator it) {
		StringBuilder text = new StringBuilder();
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
			text.append(c);
		}
		it.first();
		return text.toString();
	}

	public Graphics create() { return new PaintedText((Graphics2D) g.create(), texts); }
	public AffineTransform getTransform() { return g.getTransform(); }
	public Color getBackground() { return g.getBackground(); }
	public Color getColor() { return g.getColor(); }
	public Composite getComposite() { return g.getComposite(); }
	public Font getFont() { return g.getFont(); }
	public FontMetrics getFontMetrics(Font a0) { return g.getFontMetrics(a0); }
	public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
	public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
	public Object getRenderingHint(RenderingHints.Key a0) { return g.getRenderingHint(a0); }
	public Paint getPaint() { return g.getPaint(); }
	public Rectangle getClipBounds() { return g.getClipBounds(); }
	public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
	public Shape getClip() { return g.getClip(); }
	public Stroke getStroke() { return g.getStroke(); }
	public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) { return g.drawImage(a0, a1, a2); }
	public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) { return g.drawImage(a0, a1, a2, a3, a4); }
	public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) { return g.drawImage(a0, a1, a2, a3); }
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) { return g.drawImage(a0, a1, a2, a3, a4, a5, a6); }
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) { return g.drawImage(a0, a1, a2, a3, a4, a5); }
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) { return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10); }
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) { return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }
	public boolean hit(Rectangle a0, Shape a1, boolean a2) { return g.hit(a0, a1, a2); }
	public void addRenderingHints(Map<?, ?> a0) { g.addRenderingHints(a0); }
	public void clearRect(int a0, int a1, int a2, int a3) { g.clearRect(a0, a1, a2, a3); }
	public void clip(Shape a0) { g.clip(a0); }
	public void clipRect(int a0, int a1, int a2, int a3) { g.clipRect(a0, a1, a2, a3); }
	public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) { g.copyArea(a0, a1, a2, a3, a4, a5); }
	public void dispose() { g.dispose(); }
	public void draw(Shape a0) { g.draw(a0); }
	public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) { g.drawArc(a0, a1, a2, a3, a4, a5); }
	public void drawGlyphVector(GlyphVector a0, float a1, float a2) { g.drawGlyphVector(a0, a1, a2); }
	public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) { g.drawImage(a0, a1, a2, a3); }
	public void drawLine(int a0, int a1, int a2, int a3) { g.drawLine(a0, a1, a2, a3); }
	public void drawOval(int a0, int a1, int a2, int a3) { g.drawOval(a0, a1, a2, a3); }
	public void drawPolygon(int[] a0, int[] a1, int a2) { g.drawPolygon(a0, a1, a2); }
	public void drawPolyline(int[] a0, int[] a1, int a2) { g.drawPolyline(a0, a1, a2); }
	public void drawRenderableImage(RenderableImage a0, AffineTransform a1) { g.drawRenderableImage(a0, a1); }
	public void drawRenderedImage(RenderedImage a0, AffineTransform a1) { g.drawRenderedImage(a0, a1); }
	public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) { g.drawRoundRect(a0, a1, a2, a3, a4, a5); }
	public void fill(Shape a0) { g.fill(a0); }
	public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) { g.fillArc(a0, a1, a2, a3, a4, a5); }
	public void fillOval(int a0, int a1, int a2, int a3) { g.fillOval(a0, a1, a2, a3); }
	public void fillPolygon(int[] a0, int[] a1, int a2) { g.fillPolygon(a0, a1, a2); }
	public void fillRect(int a0, int a1, int a2, int a3) { g.fillRect(a0, a1, a2, a3); }
	public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) { g.fillRoundRect(a0, a1, a2, a3, a4, a5); }
	public void rotate(double a0) { g.rotate(a0); }
	public void rotate(double a0, double a1, double a2) { g.rotate(a0, a1, a2); }
	public void scale(double a0, double a1) { g.scale(a0, a1); }
	public void setBackground(Color a0) { g.setBackground(a0); }
	public void setClip(Shape a0) { g.setClip(a0); }
	public void setClip(int a0, int a1, int a2, int a3) { g.setClip(a0, a1, a2, a3); }
	public void setColor(Color a0) { g.setColor(a0); }
	public void setComposite(Composite a0) { g.setComposite(a0); }
	public void setFont(Font a0) { g.setFont(a0); }
	public void setPaint(Paint a0) { g.setPaint(a0); }
	public void setPaintMode() { g.setPaintMode(); }
	public void setRenderingHint(RenderingHints.Key a0, Object a1) { g.setRenderingHint(a0, a1); }
	public void setRenderingHints(Map<?, ?> a0) { g.setRenderingHints(a0); }
	public void setStroke(Stroke a0) { g.setStroke(a0); }
	public void setTransform(AffineTransform a0) { g.setTransform(a0); }
	public void setXORMode(Color a0) { g.setXORMode(a0); }
	public void shear(double a0, double a1) { g.shear(a0, a1); }
	public void transform(AffineTransform a0) { g.transform(a0); }
	public void translate(double a0, double a1) { g.translate(a0, a1); }
	public void translate(int a0, int a1) { g.translate(a0, a1); }
}
