// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm;

import org.jetbrains.annotations.NotNull;

/** Writes a test service message: ##teamcity[command name='value' ...], values escaped with '|'. */
public class ServiceMessageBuilder {
  private final StringBuilder text = new StringBuilder("##teamcity[");

  public ServiceMessageBuilder(@NotNull String command) {
    text.append(command);
  }

  public static ServiceMessageBuilder testSuiteStarted(@NotNull String name) {
    return new ServiceMessageBuilder("testSuiteStarted").addAttribute("name", name);
  }

  public static ServiceMessageBuilder testSuiteFinished(@NotNull String name) {
    return new ServiceMessageBuilder("testSuiteFinished").addAttribute("name", name);
  }

  public static ServiceMessageBuilder testStarted(@NotNull String name) {
    return new ServiceMessageBuilder("testStarted").addAttribute("name", name);
  }

  public static ServiceMessageBuilder testFinished(@NotNull String name) {
    return new ServiceMessageBuilder("testFinished").addAttribute("name", name);
  }

  public static ServiceMessageBuilder testFailed(@NotNull String name) {
    return new ServiceMessageBuilder("testFailed").addAttribute("name", name);
  }

  public static ServiceMessageBuilder testStdOut(@NotNull String name) {
    return new ServiceMessageBuilder("testStdOut").addAttribute("name", name);
  }

  /** A null value is written as empty. */
  public @NotNull ServiceMessageBuilder addAttribute(@NotNull String name, String value) {
    text.append(' ').append(name).append("='").append(escape(value == null ? "" : value)).append('\'');
    return this;
  }

  @Override
  public String toString() {
    return text.toString() + ']';
  }

  private static String escape(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '|': out.append("||"); break;
        case '\'': out.append("|'"); break;
        case '\n': out.append("|n"); break;
        case '\r': out.append("|r"); break;
        case '[': out.append("|["); break;
        case ']': out.append("|]"); break;
        case '\u0085': out.append("|x"); break;
        case '\u2028': out.append("|l"); break;
        case '\u2029': out.append("|p"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
