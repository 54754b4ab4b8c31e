// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A message to the user with optional actions; {@link #notify(Project)} records, logs and shows it. */
public class Notification {
    /** Data key under which a notification's actions find their notification. */
    public static final DataKey<Notification> KEY = DataKey.create("Notification");

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;
    private volatile boolean balloonHidden;
    private final List<Runnable> whenHidden = new CopyOnWriteArrayList<>();

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public List<AnAction> getActions() {
        return new ArrayList<>(actions);
    }

    public void notify(Project project) {
        Notifications.Bus.notify(this, project);
    }

    public void expire() {
        expired = true;
        hideBalloon();
    }

    public boolean isExpired() {
        return expired;
    }

    public void hideBalloon() {
        balloonHidden = true;
        whenHidden.forEach(Runnable::run);
    }

    /** Runs when the notification's balloon is hidden (also on expiry); at once if it is already. */
    public void whenBalloonHidden(Runnable runnable) {
        whenHidden.add(runnable);
        if (balloonHidden) {
            runnable.run();
        }
    }

    public boolean isBalloonHidden() {
        return balloonHidden;
    }

    @Override
    public String toString() {
        return type + " [" + groupId + "] " + title + ": " + content;
    }
}
