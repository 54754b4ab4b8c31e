/*
 * An AWT canvas that paints an icon centred on a background-filled area with a gray border, and
 * runs a callback when a press on it ends in a release. An anonymous mouse listener tracks press
 * and hover state in two flags. Hover triggers a repaint, and paint then draws the optional hover
 * icon in place of the base icon. The callback and the hover icon may be set or replaced at any
 * time after construction.
 */
package com.privavik.codetogether.ui.visuals;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class ClickableImage extends Canvas {
	private final Icon image;
	private Runnable runnable;
	private Icon hoverImage;
	private boolean hover;
	
	public ClickableImage(Icon image) {
		this.image = image;
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		addMouseListener(new MouseAdapter() {
			// Set by a press and cleared on exit, so a press that is dragged off the canvas never
			// fires the callback.
			private boolean clicking;

			@Override
			public void mouseClicked(MouseEvent e) {
				// ignore - handled on release
			}

			@Override
			public void mousePressed(MouseEvent e) {
				clicking = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The callback runs only if a press was seen and no exit happened since. The flag
				// is cleared afterwards either way, so each press fires at most once.
				if (clicking && runnable != null)
					runnable.run();
				clicking = false;
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				hover = true;
				if (isVisible())
					repaint();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				hover = false;
				clicking = false;
				if (isVisible())
					repaint();
			}		
		});
	}
	
	public void setHoverImage(Icon hoverImage) {
		this.hoverImage = hoverImage;
	}
	
	public void onClick(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		Dimension size = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		int imgWidth = image.getIconWidth();
		int imgHeight = image.getIconHeight();
		// Centres by the base icon's size: on a 100x50 canvas a 32x32 icon starts at x=50-16=34,
		// y=25-16=9. The hover icon is drawn at that same origin.
		Rectangle imageArea = new Rectangle(size.width/2-imgWidth/2,size.height/2-imgHeight/2,imgWidth,imgHeight);
		if (hover && hoverImage != null)
			hoverImage.paintIcon(this, g, imageArea.x, imageArea.y);
		else
			image.paintIcon(this, g, imageArea.x, imageArea.y);
		g.setColor(Color.gray);
		// Width and height minus one keep the border's right and bottom edges inside the canvas.
		g.drawRect(0, 0, size.width - 1, size.height - 1);
	}
}
