// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Loads PNG/GIF/JPEG icons from the classpath with ImageIO. Swing cannot draw SVG: for an .svg path a
// .png of the same name is tried, and when no image can be read an empty 16x16 icon is returned.
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
	private static final Logger LOG = Logger.getLogger(IconLoader.class.getName());
	private static final Map<String, Icon> cache = new ConcurrentHashMap<>();

	private IconLoader() {
	}

	public static Icon getIcon(String path) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return load(path, loader != null ? loader : IconLoader.class.getClassLoader(), null);
	}

	public static Icon getIcon(String path, Class<?> aClass) {
		return load(path, aClass.getClassLoader(), aClass);
	}

	private static Icon load(String path, ClassLoader loader, Class<?> aClass) {
		return cache.computeIfAbsent(path + "|" + loader, key -> {
			Icon icon = read(path, loader, aClass);
			if (icon == null && path.endsWith(".svg")) {
				icon = read(path.substring(0, path.length() - 4) + ".png", loader, aClass);
			}
			if (icon == null) {
				LOG.log(Level.FINE, "No readable icon at " + path);
				icon = new EmptyIcon(16, 16);
			}
			return icon;
		});
	}

	private static Icon read(String path, ClassLoader loader, Class<?> aClass) {
		URL url = aClass != null ? aClass.getResource(path) : null;
		if (url == null && loader != null) {
			url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
		}
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			BufferedImage image = ImageIO.read(in);
			return image == null ? null : new ImageIcon(image);
		} catch (Exception e) {
			return null;
		}
	}

	private static final class EmptyIcon implements Icon {
		private final int width;
		private final int height;

		EmptyIcon(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
		}

		@Override
		public int getIconWidth() {
			return width;
		}

		@Override
		public int getIconHeight() {
			return height;
		}
	}
}
