// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

/** A named panel of a project window holding contents. */
public interface ToolWindow {
    String getId();

    JComponent getComponent();

    ContentManager getContentManager();

    /** The content manager; the stand-in creates it with the tool window, so this is never null. */
    ContentManager getContentManagerIfCreated();

    boolean isVisible();

    /** Shows the tool window, then runs the runnable (when not null) on the Swing thread. */
    void show(Runnable runnable);

    default void show() {
        show(null);
    }

    void hide(Runnable runnable);

    void activate(Runnable runnable);

    boolean isAvailable();

    void setAvailable(boolean available);
}
