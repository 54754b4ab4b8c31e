// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Makes {@link Content}s. */
public class ContentFactory {
    /**
     * One fixed instance; the platform fetches an application service.
     */
    private static final ContentFactory INSTANCE = new ContentFactory();

    /** Access to the factory, as {@code ContentFactory.SERVICE.getInstance()}. */
    public static final class SERVICE {
        private SERVICE() {
        }

        public static ContentFactory getInstance() {
            return INSTANCE;
        }
    }

    public static ContentFactory getInstance() {
        return INSTANCE;
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component, displayName, isLockable);
    }
}
