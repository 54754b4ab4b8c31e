/*
 * Wraps ServiceMessageBuilder with fluent setters for the attribute names the test messages use.
 * Each setter adds one attribute to the wrapped builder and returns the same instance, and
 * toString gives the finished message text.
 */
package com.privavik.codetogether.idetoide.test;

import com.intellij.execution.testframework.sm.ServiceMessageBuilder;

public class TestMessageBuilder {

  private final ServiceMessageBuilder builder;

  public TestMessageBuilder(String command) {
    this(new ServiceMessageBuilder(command));
  }

  public TestMessageBuilder(ServiceMessageBuilder builder) {
    this.builder = builder;
  }

  public TestMessageBuilder item(TestTreeStructure.TestItem item) {
    // The id comes from the test definition, while nodeId and parentNodeId come from the tree
    // item; these two link the node to its parent in the console tree.
    return id(item.testElement.getDefinition().id).nodeId(item.nodeId).parentNodeId(item.parentNodeId);
  }

  public TestMessageBuilder id(String id) {
    return setAttribute("id", id);
  }

  public TestMessageBuilder name(String name) {
    return setAttribute("name", name);
  }

  public TestMessageBuilder nodeId(String nodeId) {
    return setAttribute("nodeId", nodeId);
  }

  public TestMessageBuilder duration(long duration) {
    // The long is written as a decimal string, for example 1500 becomes "1500".
    return setAttribute("duration", Long.toString(duration));
  }

  public TestMessageBuilder parentNodeId(String parentNodeId) {
    return setAttribute("parentNodeId", parentNodeId);
  }

  public TestMessageBuilder expected(String expected) {
    return setAttribute("expected", expected);
  }

  public TestMessageBuilder actual(String actual) {
    return setAttribute("actual", actual);
  }

  public TestMessageBuilder message(String message) {
    return setAttribute("message", message);
  }

  public TestMessageBuilder details(String details) {
    return setAttribute("details", details);
  }

  public TestMessageBuilder locationHint(String locationHint) {
    return setAttribute("locationHint", "ct://" + locationHint);
  }

  public TestMessageBuilder out(String out) {
    return setAttribute("out", out);
  }

  @Override
  public String toString() {
    return builder.toString();
  }

  private TestMessageBuilder setAttribute(String name, String value) {
    // Attributes are added in call order to the one wrapped builder, so a builder should not be
    // reused for a second message.
    builder.addAttribute(name, value);
    return this;
  }
}
