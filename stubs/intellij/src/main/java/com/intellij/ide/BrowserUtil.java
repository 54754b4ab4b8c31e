// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.privavik.avtab.MeetingTab;

/**
 * Opens URLs: every URL is recorded (see {@link #getOpenedUrls()}) and logged, then handed to
 * java.awt.Desktop on a background thread when a desktop browser is supported; a meeting's URL opens the
 * meeting tab's stand-in instead.
 */
public final class BrowserUtil {
    private static final Logger LOG = Logger.getLogger(BrowserUtil.class.getName());
    /**
     * The platform keeps no record of opened URLs; this list grows by one for every call and is
     * never cleared.
     */
    private static final List<String> OPENED = new ArrayList<>();

    private BrowserUtil() {
    }

    public static void browse(String url) {
        hand(url, false);
    }

    public static void browse(URL url) {
        hand(url.toExternalForm(), false);
    }

    public static void browse(URI uri) {
        hand(uri.toString(), false);
    }

    /** Opens a URL, or a local file path with its desktop application. */
    public static void open(String url) {
        hand(url, true);
    }

    /** The URLs (and paths) opened so far, oldest first. */
    public static List<String> getOpenedUrls() {
        synchronized (OPENED) {
            return new ArrayList<>(OPENED);
        }
    }

    public static String getLastOpenedUrl() {
        synchronized (OPENED) {
            return OPENED.isEmpty() ? null : OPENED.get(OPENED.size() - 1);
        }
    }

    private static void hand(String url, boolean mayBeFile) {
        synchronized (OPENED) {
            OPENED.add(url);
        }
        LOG.info("Open in browser: " + url);
        if (url != null && MeetingTab.open(url)) {
            return;
        }
        if (url == null || GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        File file = mayBeFile && !url.contains("://") ? new File(url) : null;
        Thread thread = new Thread(() -> {
            try {
                if (file != null && file.exists()) {
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        desktop.open(file);
                    }
                } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(url));
                }
            } catch (Exception e) {
                LOG.log(Level.INFO, "Could not open " + url, e);
            }
        }, "BrowserUtil");
        thread.setDaemon(true);
        thread.start();
    }
}
