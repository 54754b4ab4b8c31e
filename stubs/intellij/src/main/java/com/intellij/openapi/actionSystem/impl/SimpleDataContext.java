// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

/** A data context over a fixed map of data, asking a parent context for anything else. */
public final class SimpleDataContext implements DataContext {
    private final Map<String, Object> data;
    private final DataContext parent;

    private SimpleDataContext(Map<String, Object> data, DataContext parent) {
        this.data = new HashMap<>(data);
        this.parent = parent;
    }

    public static DataContext getSimpleContext(Map<String, Object> data, DataContext parent) {
        return new SimpleDataContext(data, parent);
    }

    public static DataContext getSimpleContext(String dataId, Object value, DataContext parent) {
        Map<String, Object> data = new HashMap<>();
        data.put(dataId, value);
        return new SimpleDataContext(data, parent);
    }

    public static DataContext getProjectContext(Project project) {
        return getSimpleContext(CommonDataKeys.PROJECT.getName(), project, null);
    }

    @Override
    public Object getData(String dataId) {
        if (data.containsKey(dataId)) {
            return data.get(dataId);
        }
        return parent != null ? parent.getData(dataId) : null;
    }
}
