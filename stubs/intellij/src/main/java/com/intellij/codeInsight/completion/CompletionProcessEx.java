// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Named because the plug-in looks it up; the stand-in never calls a completion process.
package com.intellij.codeInsight.completion;

public interface CompletionProcessEx extends CompletionProcess {
}
