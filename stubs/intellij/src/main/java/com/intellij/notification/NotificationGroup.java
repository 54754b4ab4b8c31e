// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named group of notifications (plugin.xml declares them); making one registers it by id. */
public class NotificationGroup {
    private static final Map<String, NotificationGroup> REGISTERED = new ConcurrentHashMap<>();

    private final String displayId;

    public NotificationGroup(String displayId) {
        this.displayId = displayId;
        REGISTERED.put(displayId, this);
    }

    public static NotificationGroup findRegisteredGroup(String displayId) {
        return REGISTERED.get(displayId);
    }

    public String getDisplayId() {
        return displayId;
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(displayId, title, content, type);
    }
}
