/*
 * Wraps a Test as a lazily located element, named by its label and placed by its location's URI
 * and range, with no range context.
 */
package org.wso2.lsp4intellij.contributors.psi;

import com.privavik.codetogether.apis.structs.Test;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class LazyTestPsiElement extends LazyPsiElement {
	private final Test test;

	public LazyTestPsiElement(@NotNull Test test, @NotNull Project project) {
		super(test.label, test.location.getUri(), test.location.getRange(), null, project);
		this.test = test;
	}

	public Test getTest() {
		return test;
	}
}
