// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.Filter;
import com.intellij.execution.testframework.Printer;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plain holder of one test or suite of a test run: name, location URL, children, state, duration,
 * error and printed output. It knows only what it is fed; the location comes from the locator set on it.
 */
public class SMTestProxy extends AbstractTestProxy {
  private final String name;
  private final boolean suite;
  private final String locationUrl;
  private final List<SMTestProxy> children = new ArrayList<>();
  private final List<Object[]> output = new ArrayList<>();
  private SMTestProxy parent;
  private SMTestLocator locator;
  private TestStateInfo.Magnitude magnitude = TestStateInfo.Magnitude.NOT_RUN_INDEX;
  private Long duration;
  private String errorMessage;
  private String stacktrace;

  public SMTestProxy(String testName, boolean isSuite, @Nullable String locationUrl) {
    this.name = testName;
    this.suite = isSuite;
    this.locationUrl = locationUrl;
  }

  public String getName() {
    return name;
  }

  public String getPresentableName() {
    return name;
  }

  public boolean isSuite() {
    return suite;
  }

  public @Nullable String getLocationUrl() {
    return locationUrl;
  }

  public void setLocator(@Nullable SMTestLocator locator) {
    this.locator = locator;
  }

  /** First place the locator finds for the location URL; null without URL, locator or match. */
  public @Nullable Location getLocation(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    SMTestLocator testLocator = locator;
    for (SMTestProxy p = parent; testLocator == null && p != null; p = p.parent) {
      testLocator = p.locator;
    }
    if (locationUrl == null || testLocator == null) {
      return null;
    }
    int separator = locationUrl.indexOf("://");
    if (separator < 0) {
      return null;
    }
    List<Location> locations = testLocator.getLocation(locationUrl.substring(0, separator),
        locationUrl.substring(separator + 3), project, searchScope);
    return locations.isEmpty() ? null : locations.get(0);
  }

  public synchronized void addChild(@NotNull SMTestProxy child) {
    children.add(child);
    child.parent = this;
  }

  public @Nullable SMTestProxy getParent() {
    return parent;
  }

  public synchronized @NotNull List<SMTestProxy> getChildren() {
    return new ArrayList<>(children);
  }

  public @NotNull List<SMTestProxy> getChildren(@Nullable Filter filter) {
    List<SMTestProxy> result = new ArrayList<>();
    for (SMTestProxy child : getChildren()) {
      if (filter == null || filter.shouldAccept(child)) {
        result.add(child);
      }
    }
    return result;
  }

  /** The root of this tree, or null when its top is not a root proxy. */
  public @Nullable SMRootTestProxy getRoot() {
    SMTestProxy top = this;
    while (top.parent != null) {
      top = top.parent;
    }
    return top instanceof SMRootTestProxy ? (SMRootTestProxy) top : null;
  }

  public TestStateInfo.Magnitude getMagnitudeInfo() {
    return magnitude;
  }

  public void setStarted() {
    magnitude = TestStateInfo.Magnitude.RUNNING_INDEX;
  }

  /**
   * A suite's state here does not follow its children; in the platform a suite that finishes with
   * failing children shows as failed.
   */
  public void setFinished() {
    if (magnitude == TestStateInfo.Magnitude.NOT_RUN_INDEX || magnitude == TestStateInfo.Magnitude.RUNNING_INDEX) {
      magnitude = TestStateInfo.Magnitude.PASSED_INDEX;
    }
  }

  public void setTestIgnored() {
    magnitude = TestStateInfo.Magnitude.IGNORED_INDEX;
  }

  public void setTestFailed(@Nullable String message, @Nullable String stacktrace, boolean isError) {
    magnitude = isError ? TestStateInfo.Magnitude.ERROR_INDEX : TestStateInfo.Magnitude.FAILED_INDEX;
    this.errorMessage = message;
    this.stacktrace = stacktrace;
  }

  @Override
  public boolean isIgnored() {
    return magnitude == TestStateInfo.Magnitude.IGNORED_INDEX;
  }

  /**
   * A suite's duration here is only what was set on it; the platform works a suite's duration out
   * from its children.
   */
  public @Nullable Long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public @Nullable String getErrorMessage() {
    return errorMessage;
  }

  public @Nullable String getStacktrace() {
    return stacktrace;
  }

  public synchronized void addOutput(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    output.add(new Object[] { text, contentType });
  }

  /** Output is kept as it is fed, so there is nothing to flush. */
  public void flush() {
  }

  /** Prints this proxy's output, then its children's. */
  @Override
  public void printOn(@NotNull Printer printer) {
    List<Object[]> chunks;
    synchronized (this) {
      chunks = new ArrayList<>(output);
    }
    for (Object[] chunk : chunks) {
      printer.print((String) chunk[0], (ConsoleViewContentType) chunk[1]);
    }
    for (SMTestProxy child : getChildren()) {
      child.printOn(printer);
    }
  }

  @Override
  public String toString() {
    return name;
  }

  /** Root of a test run's tree, knowing the run's process. */
  public static class SMRootTestProxy extends SMTestProxy {
    private ProcessHandler handler;

    public SMRootTestProxy() {
      super("[root]", true, null);
    }

    public @Nullable ProcessHandler getHandler() {
      return handler;
    }

    public void setHandler(@Nullable ProcessHandler handler) {
      this.handler = handler;
    }
  }
}
