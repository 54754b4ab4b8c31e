/*
 * Shows IntelliJ notifications under the CodeTogether group at info, warning or error level, and
 * confirm notifications with action buttons. Each helper creates the Notification, shows it for
 * the project and returns it so the caller can keep a handle. autoCloseAfter schedules a
 * PopupCloser on a new Timer. When that task fires, it expires the notification on the UI thread
 * unless it has already expired.
 */
package com.privavik.codetogether.util;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.util.Timer;

public class CodeTogetherNotifier {

   /**
    * Delay in milliseconds used by the autoClose variants.
    */
   public static final int POPUP_TIMEOUT = 60 * 1000; // 60 SECONDS

   private static final String GROUP_ID = "CodeTogether";

   // used for notification fading
   private static class PopupCloser extends DeferredTask {
      /**
       * The notification that this task will expire once the delay passes.
       */
      private Notification notification;

      public PopupCloser(Notification notification,
                         Timer timer) {
         super();
         // Uses the Timer made by autoCloseAfter for scheduling this task.
         overrideTimer(timer);
         this.notification = notification;
      }

      @Override
      public void run() {
         // Expiry is posted to the UI thread because notifications belong to the UI.
         UIUtils.runInUIAsync(() -> {
            // Skips notifications that already expired before the timer fired, such as ones the
            // user dismissed.
            if (notification.isExpired()) {
               return;
            }
            notification.expire();
         });
      }
   }

   public static Notification showInfo(String message,
                                       Project project) {
      return show(message, NotificationType.INFORMATION, project);
   }

   public static Notification showInfo(String message,
                                       Project project,
                                       boolean autoClose) {
      Notification notification = show(message, NotificationType.INFORMATION, project);
      if (autoClose) {
         // Only these overloads and direct autoCloseAfter calls schedule an automatic close.
         autoCloseAfter(notification, POPUP_TIMEOUT);
      }
      return notification;
   }

   public static Notification showWarning(String message,
                                          Project project) {
      return show(message, NotificationType.WARNING, project);
   }

   public static Notification showWarning(String message,
                                          Project project,
                                          boolean autoClose) {
      Notification notification = show(message, NotificationType.WARNING, project);
      if (autoClose) {
         autoCloseAfter(notification, POPUP_TIMEOUT);
      }
      return notification;
   }

   public static Notification showError(String message,
                                        Project project) {
      return show(message, NotificationType.ERROR, project);
   }

   public static Notification showError(String title,
                                        String message,
                                        Project project) {
      // Unlike show, this overload sets an explicit title.
      Notification notification = new Notification(GROUP_ID, title, message, NotificationType.ERROR);
      notification.notify(project);
      return notification;
   }

   public static Notification showConfirm(String title,
                                          String message,
                                          Project project,
                                          String[] actionLabels,
                                          Runnable[] runnables) {
      Notification notification = new Notification(GROUP_ID, title, message, NotificationType.INFORMATION);

      // Buttons are added only when both arrays are non-empty and the same length. Two labels with
      // one runnable, for example, produce a notification with no buttons.
      if (actionLabels != null && actionLabels.length > 0 && runnables != null && runnables.length > 0 && actionLabels.length == runnables.length) {
         for (int i = 0; i < actionLabels.length; i++) {
            notification.addAction(NotificationAction.createSimple(actionLabels[i], runnables[i]));
         }
      }
      notification.notify(project);
      return notification;
   }

   public static Notification showConfirm(String title,
                                          String message,
                                          Project project,
                                          String actionLabel,
                                          Runnable runnable) {
      Notification notification = new Notification(GROUP_ID, title, message, NotificationType.INFORMATION);
      // The single-action form adds its button without the checks used by the array form.
      notification.addAction(NotificationAction.createSimple(actionLabel, runnable));
      notification.notify(project);
      return notification;
   }

   public static void autoCloseAfter(Notification notification,
                                     int timeout) {
      // Each call creates its own Timer, which PopupCloser uses to schedule the close.
      Timer timer = new Timer();
      PopupCloser closer = new PopupCloser(notification, timer);
      closer.schedule(timeout);
   }

   private static Notification show(String message,
                                    NotificationType type,
                                    Project project) {
      // The helper variants show an empty title, with only the message.
      Notification notification = new Notification(GROUP_ID, "", message, type);
      notification.notify(project);
      return notification;
   }
}
