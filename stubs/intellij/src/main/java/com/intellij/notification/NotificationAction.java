// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

/** An action of a notification; it finds the notification under {@link Notification#KEY}. */
public abstract class NotificationAction extends AnAction {
    public NotificationAction(String text) {
        super(text);
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);

    @Override
    public final void actionPerformed(AnActionEvent e) {
        actionPerformed(e, e.getData(Notification.KEY));
    }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
            }
        };
    }
}
