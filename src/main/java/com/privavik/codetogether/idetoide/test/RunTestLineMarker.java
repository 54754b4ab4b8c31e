/*
 * Adds a gutter run marker to TestPsiElement elements, offering the executor actions with a "Run
 * Test" tooltip. The icon reflects the element's test state. Other elements get no marker.
 */
package com.privavik.codetogether.idetoide.test;

import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.psi.TestPsiElement;

public class RunTestLineMarker extends RunLineMarkerContributor {

	@Nullable
	@Override
	public Info getInfo(@NotNull PsiElement element) {
		if (element instanceof TestPsiElement) {
			AnAction[] actions = ExecutorAction.getActions(0);
			return new RunLineMarkerContributor.Info(getTestStateIcon((TestPsiElement) element), actions,
					e -> "Run Test");
		}
		return null;
	}

	/**
	 * PASSED maps to the green icon and FAILED to the red one. Any other status shows the run
	 * icon, using the multi-test variant when the element covers several tests or a single test
	 * that has children. With no tests at all, the plain run icon is used.
	 */
	protected static Icon getTestStateIcon(TestPsiElement element) {
		TestElement.Status status = element.getStatus();
		switch (status) {
		case PASSED:
			return AllIcons.RunConfigurations.TestState.Green2;
		case FAILED:
			return AllIcons.RunConfigurations.TestState.Red2;
		default:
			List<TestElement> tests = element.getTests();
			if (tests.size() > 1) {
				return AllIcons.RunConfigurations.TestState.Run_run;
			}
			if (tests.size() == 1) {
				return tests.get(0).getChildren().size() > 0 ? AllIcons.RunConfigurations.TestState.Run_run
						: AllIcons.RunConfigurations.TestState.Run;
			}
			return AllIcons.RunConfigurations.TestState.Run;
		}
	}

}
