// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

/** Marks a requestor that writes a file because its document is being saved (see VirtualFileEvent.isFromSave). */
public interface SavingRequestor {
}
