// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// There are no test finders in the stand-in: no element is known to be a test.
package com.intellij.testIntegration;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TestFinderHelper {
	private TestFinderHelper() {
	}

	public static boolean isTest(@NotNull PsiElement element) {
		return false;
	}
}
