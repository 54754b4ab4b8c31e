// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Where notifications go: {@link Bus} records them (for tests), logs them and shows them in the project's main window. */
public interface Notifications {
    final class Bus {
        private static final Logger LOG = Logger.getLogger(Notifications.class.getName());
        private static final int KEPT = 1000;
        private static final List<Notification> NOTIFIED = new ArrayList<>();

        private Bus() {
        }

        public static void notify(Notification notification) {
            notify(notification, null);
        }

        public static void notify(Notification notification, Project project) {
            synchronized (NOTIFIED) {
                NOTIFIED.add(notification);
                if (NOTIFIED.size() > KEPT) {
                    NOTIFIED.remove(0);
                }
            }
            Level level = notification.getType() == NotificationType.ERROR ? Level.WARNING : Level.INFO;
            LOG.log(level, "Notification: " + notification);
            SwingUtilities.invokeLater(() -> {
                WindowManager windows = WindowManager.getInstance();
                JFrame frame = project != null ? windows.getFrameIfCreated(project) : null;
                if (frame == null) {
                    frame = windows.findVisibleFrame();
                }
                if (frame instanceof IdeFrameImpl && !notification.isBalloonHidden()) {
                    ((IdeFrameImpl) frame).showNotification(notification);
                }
            });
        }

        /** Notifications so far (the latest {@value #KEPT}), oldest first. */
        public static List<Notification> getNotifications() {
            synchronized (NOTIFIED) {
                return new ArrayList<>(NOTIFIED);
            }
        }
    }
}
