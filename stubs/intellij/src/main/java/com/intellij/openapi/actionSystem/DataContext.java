// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** Data (project, editor, file, ...) available to an action, looked up by data id. */
public interface DataContext {
    DataContext EMPTY_CONTEXT = dataId -> null;

    Object getData(String dataId);

    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) {
        return (T) getData(key.getName());
    }
}
