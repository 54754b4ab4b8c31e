// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.notification;

/** Kind of a notification. */
public enum NotificationType {
    IDE_UPDATE, INFORMATION, WARNING, ERROR
}
