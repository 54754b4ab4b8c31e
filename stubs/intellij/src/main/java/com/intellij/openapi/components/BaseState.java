// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.components;

/** The base of persisted option classes; the stand-in persists nothing, so it holds nothing. */
public class BaseState {
}
