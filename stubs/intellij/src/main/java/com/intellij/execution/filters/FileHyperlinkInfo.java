// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import org.jetbrains.annotations.Nullable;

/** A console link to a place in a file. */
public interface FileHyperlinkInfo extends HyperlinkInfo {
  @Nullable OpenFileDescriptor getDescriptor();
}
