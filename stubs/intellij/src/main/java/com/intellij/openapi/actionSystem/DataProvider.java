// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** A component (or a provider registered on one) that answers data ids for the data context. */
public interface DataProvider {
    Object getData(String dataId);
}
