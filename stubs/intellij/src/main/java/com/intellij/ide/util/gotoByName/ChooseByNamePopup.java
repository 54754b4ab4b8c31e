// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.util.Key;

/** The go-to-by-name popup; the stand-in only names the key under which the typed pattern is kept. */
public class ChooseByNamePopup {
	public static final Key<String> CURRENT_SEARCH_PATTERN = Key.create("ChooseByNamePopup.CURRENT_SEARCH_PATTERN");
}
