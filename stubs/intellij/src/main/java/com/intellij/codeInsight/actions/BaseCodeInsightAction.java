// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.actions;

public abstract class BaseCodeInsightAction extends CodeInsightAction {
}
