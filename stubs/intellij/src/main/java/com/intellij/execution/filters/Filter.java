// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds a hyperlink in one console line; entireLength is the console length up to the end of that line. */
public interface Filter {
  @Nullable Result applyFilter(@NotNull String line, int entireLength);

  /** A link over console offsets [highlightStartOffset, highlightEndOffset). */
  class Result {
    private final int highlightStartOffset;
    private final int highlightEndOffset;
    private final HyperlinkInfo hyperlinkInfo;

    public Result(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() {
      return highlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return highlightEndOffset;
    }

    public @Nullable HyperlinkInfo getHyperlinkInfo() {
      return hyperlinkInfo;
    }
  }
}
