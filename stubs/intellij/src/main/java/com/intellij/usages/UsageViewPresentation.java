// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.usages;

/** How a usage view is titled; the stand-in shows no usage view. */
public class UsageViewPresentation {
}
