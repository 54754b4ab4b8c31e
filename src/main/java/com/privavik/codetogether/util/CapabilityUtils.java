/*
 * Works out which editor capability names to advertise for a file and caches the answer per
 * extension and read-only flag. It starts from every Capability name and removes rename when the
 * IDE build is too old. For read-only files it also removes format and rename. Refactor is always
 * removed, and files with the cs or sql extension get none. The method is synchronized because the
 * cache is a plain HashMap shared by all callers.
 */
package com.privavik.codetogether.util;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CapabilityUtils {
    /**
     * Callers receive the same cached array instance on every hit for a key, not a copy.
     */
    private static final Map<String, String[]> cache = new HashMap<>();
    /**
     * The version check is done once, when the class is loaded.
     */
    private static final boolean renameSupported = IntelliJVersion.isOrGreaterThan(192, 5728, 98, 2019, 2, 0);

    private CapabilityUtils() {
    }

    public synchronized static String[] getFor(VirtualFile file, boolean readOnly) {
        // A file without an extension yields null, which string concatenation turns into a
        // "null:…" key shared by all such files.
        String extension = file.getExtension();
        // The cache key combines the extension and the readOnly flag.
        String cacheKey = extension + ":" + readOnly;
        String[] capabilities = cache.get(cacheKey);
        if (capabilities != null) {
            return capabilities;
        }
        Set<String> supportedCapabilities = new HashSet<>();
        supportedCapabilities.addAll(Capability.getAll());

        if (!isRenameSupported()) {
            supportedCapabilities.remove(Capability.RENAME.getName());
        }

        if (readOnly) {
            supportedCapabilities.remove(Capability.FORMAT.getName());
            supportedCapabilities.remove(Capability.RENAME.getName());
        }
        supportedCapabilities.remove(Capability.REFACTOR.getName());

        // The literal-first equals also handles a null extension without throwing.
        if ("cs".equals(extension) || "sql".equals(extension)) {
            supportedCapabilities.clear();
        }

        // The array order follows HashSet iteration, not the enum's declaration order.
        capabilities = supportedCapabilities.toArray(new String[0]);
        cache.put(cacheKey, capabilities);
        return capabilities;
    }

    public static boolean isRenameSupported() {
        return renameSupported;
    }

    public enum Capability {
        FORMAT("format"),
        DECLARATION("declaration"),
        DEFINITION("definition"),
        TYPE_DEFINITION("typeDefinition"),
        TYPE_HIERARCHY("typeHierarchy"),
        CALL_HIERARCHY("callHierarchy"),
        IMPLEMENTATION("implementation"),
        REFERENCES("references"),
        RENAME("rename"),
        REFACTOR("refactor");

        private final String name;

        Capability(String name) {
            this.name = name;
        }

        /**
         * Returns the names in enum declaration order.
         */
        public static List<String> getAll() {
            return Arrays.stream(Capability.values())
                    .map(Capability::getName)
                    .collect(Collectors.toList());
        }

        public String getName() {
            return name;
        }
    }
}
