/*
 * Opens the documentation page held in the constant in the system browser. update does nothing, so
 * the action keeps its default presentation.
 */
package com.privavik.codetogether.ui.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class LearningCenterAction extends AnAction {

	private static final String LEARNINGCENTER_URL = "https://www.vendor-site.example/meuE/docs/";

	public LearningCenterAction() {
		
	}

	@Override
	public void update(AnActionEvent e) {
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		try {
			// new URL throws a checked exception, so the fixed address still needs a try.
			BrowserUtil.browse(new URL(LEARNINGCENTER_URL));
		} catch (MalformedURLException e) {
		}

	}

}
