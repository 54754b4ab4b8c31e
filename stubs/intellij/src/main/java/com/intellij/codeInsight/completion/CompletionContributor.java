// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The stand-in has no completion contributors: nothing registers or calls one.
package com.intellij.codeInsight.completion;

public abstract class CompletionContributor {
}
