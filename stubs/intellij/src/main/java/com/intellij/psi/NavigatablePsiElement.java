// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

public interface NavigatablePsiElement extends PsiElement, NavigationItem {
}
