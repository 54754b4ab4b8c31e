// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

/** A handler with a title for the action it performs. */
public interface TitledHandler {
    String getActionTitle();
}
