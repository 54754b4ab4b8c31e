// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Answers plainly: every icon is an empty 16x16 icon.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

/** The platform's icons, as plain empty icons. */
public final class AllIcons {
    private AllIcons() {
    }

    public static final class General {
        /**
         * The platform's icons draw real images; these draw nothing.
         */
        public static final Icon Add = EmptyIcon.create(16);
        public static final Icon Modified = EmptyIcon.create(16);
    }

    public static final class FileTypes {
        public static final Icon Text = EmptyIcon.create(16);
    }

    public static final class RunConfigurations {
        public static final class TestState {
            public static final Icon Green2 = EmptyIcon.create(16);
            public static final Icon Red2 = EmptyIcon.create(16);
            public static final Icon Run = EmptyIcon.create(16);
            public static final Icon Run_run = EmptyIcon.create(16);
        }
    }
}
