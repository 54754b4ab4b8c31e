// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A project's completion list: the one shown last, until an item is chosen or it is hidden.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class LookupManager {
	private static final LookupManager NONE = new LookupManager();

	private volatile LookupImpl active;

	/**
	 * A null project gets a shared manager here; the platform requires a project.
	 */
	public static LookupManager getInstance(Project project) {
		return project != null ? project.getService(LookupManager.class) : NONE;
	}

	public @Nullable LookupEx getActiveLookup() {
		return active;
	}

	/** Shows the items at the editor's caret as the active list (none when there are no items). */
	public @Nullable LookupEx showLookup(Editor editor, LookupElement[] items, String prefix) {
		hideActiveLookup();
		if (items.length > 0) {
			active = new LookupImpl(editor, Arrays.asList(items), prefix);
			active.show();
		}
		return active;
	}

	public void hideActiveLookup() {
		LookupImpl lookup = active;
		active = null;
		if (lookup != null) {
			lookup.hide();
		}
	}
}
