// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

/** A {@link ProcessListener} whose methods do nothing; subclasses override what they need. */
public abstract class ProcessAdapter implements ProcessListener {
}
