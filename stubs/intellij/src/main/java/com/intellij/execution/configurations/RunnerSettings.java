// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

/** Settings a program runner keeps per configuration; the plug-in's runners keep none. */
public interface RunnerSettings {
}
