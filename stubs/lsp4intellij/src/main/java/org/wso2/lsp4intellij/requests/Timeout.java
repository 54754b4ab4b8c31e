// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.requests;

import java.util.EnumMap;
import java.util.Map;

/** The current timeout (milliseconds) per request kind; callers change them by writing into the map. */
public final class Timeout {

    private static final Map<Timeouts, Integer> TIMEOUTS = new EnumMap<>(Timeouts.class);

    static {
        for (Timeouts t : Timeouts.values()) {
            TIMEOUTS.put(t, t.getDefaultTimeout());
        }
    }

    private Timeout() {
    }

    public static Map<Timeouts, Integer> getTimeouts() {
        return TIMEOUTS;
    }
}
