// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;

/** Data keys for modules. */
public class LangDataKeys extends PlatformDataKeys {
    public static final DataKey<Module> MODULE = DataKey.create("module");
    public static final DataKey<Module> MODULE_CONTEXT = DataKey.create("context.Module");
}
