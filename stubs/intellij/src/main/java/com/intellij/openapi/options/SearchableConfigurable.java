// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

/** A settings page with an id. */
public interface SearchableConfigurable extends Configurable {
    String getId();

    default Runnable enableSearch(String option) {
        return null;
    }
}
