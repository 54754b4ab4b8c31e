// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.indexing;

/** Restricts index lookups to some files; the stand-in has no indexes, so it only gets passed around. */
public class IdFilter {
}
