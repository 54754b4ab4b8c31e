// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named extension point (e.g. "com.intellij.configurationType"). Extensions are registered by
 * name (the launcher registers those plugin.xml declares) and listed in registration order.
 */
public class ExtensionPointName<T> {
  private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

  private final String name;

  public ExtensionPointName(@NotNull String name) {
    this.name = name;
  }

  public static <T> @NotNull ExtensionPointName<T> create(@NotNull String name) {
    return new ExtensionPointName<>(name);
  }

  /** Adds an extension instance to the extension point with that name. */
  public static void registerExtension(@NotNull String name, @NotNull Object extension) {
    EXTENSIONS.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(extension);
  }

  public @NotNull String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public @NotNull List<T> getExtensionList() {
    return new ArrayList<>((List<T>) EXTENSIONS.getOrDefault(name, List.of()));
  }

  /** The registered extension of exactly that class, or null. */
  public <V extends T> @Nullable V findExtension(@NotNull Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (extension != null && extension.getClass() == instanceOf) {
        return instanceOf.cast(extension);
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
