/*
 * Builds a tree action with light and dark SVG icons named after iconId. When executed, it asks
 * AuthenticationService for a prepared browser URL asynchronously, then opens that URL in the
 * browser on the UI thread.
 */
package com.privavik.codetogether.ui.tree;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.util.IconLoader;

import java.text.MessageFormat;

import javax.swing.Icon;

public class OpenURLAction {

	public static IStyledTreeAction create(String url, String label, String iconId) {
		String iconPath = MessageFormat.format("/icons/{0}/{1}.svg", "light", iconId);
		String darkIconPath = MessageFormat.format("/icons/{0}/{1}.svg", "dark", iconId);
		Icon icon = IconLoader.getIcon(iconPath);
		Icon darkIcon = IconLoader.getIcon(darkIconPath);
		StyledTreeAction action = new StyledTreeAction(label, icon, darkIcon) {
			@Override
			public void execute(Object element) {
				try {
					AuthenticationService.getInstance().prepareBrowserSaaSURL(url).thenAccept(url -> {
						UIUtils.runInUIAsync(() -> BrowserUtil.browse(url));
					});
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			}
		};
		return action;
	}
}
