// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.utils;

import java.util.Locale;

/** Operating-system checks read from the "os.name" system property. */
public final class OSUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OSUtils() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    }

    /** Linux, the BSDs, Solaris, AIX and other Unix-like systems (macOS is reported by {@link #isMac()}). */
    public static boolean isUnix() {
        return OS_NAME.contains("nux") || OS_NAME.contains("nix") || OS_NAME.contains("bsd")
                || OS_NAME.contains("sunos") || OS_NAME.contains("solaris") || OS_NAME.contains("aix");
    }
}
