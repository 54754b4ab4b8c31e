// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Answers plainly: the stand-in has no macros, so there is nothing to cache or expand.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

/** Macro expansion for run configurations; the stand-in has no macros. */
public class MacroManager {
    private static final MacroManager INSTANCE = new MacroManager();

    public static MacroManager getInstance() {
        return INSTANCE;
    }

    /** Nothing to cache: there are no macros. */
    public void cacheMacrosPreview(DataContext dataContext) {
    }
}
