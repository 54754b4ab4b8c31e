// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

public enum CompletionType {
	BASIC, SMART, CLASS_NAME
}
