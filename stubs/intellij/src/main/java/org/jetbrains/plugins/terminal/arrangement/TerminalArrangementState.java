// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal.arrangement;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.plugins.terminal.TerminalTabState;

/** Plain holder of the terminal tabs to restore. */
public class TerminalArrangementState {
  public List<TerminalTabState> myTabStates = new ArrayList<>();
}
