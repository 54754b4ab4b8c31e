// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** Further data keys. */
public class PlatformDataKeys extends CommonDataKeys {
    public static final DataKey<String> PREDEFINED_TEXT = DataKey.create("predefined.text.value");
}
