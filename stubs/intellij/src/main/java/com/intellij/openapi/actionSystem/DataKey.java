// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A typed name of data in a {@link DataContext}; one instance per name. */
public final class DataKey<T> {
    private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();

    private final String name;

    private DataKey(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) {
        return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new);
    }

    public String getName() {
        return name;
    }

    public boolean is(String dataId) {
        return name.equals(dataId);
    }

    @SuppressWarnings("unchecked")
    public T getData(DataContext dataContext) {
        return dataContext == null ? null : (T) dataContext.getData(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
