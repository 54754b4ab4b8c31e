// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

/**
 * Holder only: the plug-in looks up createTerminal here by reflection as a last resort, after
 * TerminalToolWindowManager.createNewSession, which serves.
 */
public final class TerminalUtil {
  private TerminalUtil() {
  }
}
