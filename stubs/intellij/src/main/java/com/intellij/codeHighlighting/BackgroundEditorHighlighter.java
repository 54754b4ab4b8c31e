// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeHighlighting;

/** The background analysis of an editor; the stand-in has none. */
public interface BackgroundEditorHighlighter {
}
