// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

/** Marks something usable while indexes are being built (the stand-in never builds indexes). */
public interface DumbAware {
}
