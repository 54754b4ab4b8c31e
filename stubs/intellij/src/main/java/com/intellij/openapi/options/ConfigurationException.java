// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

/** Settings that cannot be applied, with a message for the user. */
public class ConfigurationException extends Exception {
    private final String title;

    public ConfigurationException(String message) {
        this(message, "Cannot Save Settings");
    }

    public ConfigurationException(String message, String title) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
