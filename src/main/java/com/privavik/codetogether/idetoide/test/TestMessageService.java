/*
 * Writes each message as one stdout line on the given ProcessHandler, where the attached test
 * console parses it. The run start and end methods also write a plain text line, and the end
 * method destroys the handler. Tree messages describe the structure recursively, while the
 * testSuite and test messages report progress. The display name is the definition's description,
 * or its label when the description is null.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Converts test results to service messages.
 */
public class TestMessageService {

  private final ProcessHandler handler;

  public TestMessageService(ProcessHandler handler) {
    this.handler = handler;
  }

  public void sendTestRunEnded() {
    handler.notifyTextAvailable("Remote tests finished\n", ProcessOutputTypes.STDOUT);
    handler.destroyProcess();
  }

  public void sendTreeNode(TestTreeStructure.TestItem testItem) {
    // Recursive. A leaf under a parent gets one suiteTreeNode. A node with children gets
    // suiteTreeStarted, then its children in order, then suiteTreeEnded. A root with no children
    // sends nothing.
    if (testItem.parent != null && testItem.children.isEmpty()) {
      // top-level nodes get no suiteTreeNode message
      sendSuiteTreeNode(testItem);
    }
    if (testItem.children.size() > 0) {
      sendSuiteTreeStarted(testItem);
      testItem.children.forEach(this::sendTreeNode);
      sendSuiteTreeEnded(testItem);
    }
  }

  public void sendTestRunStarted() {
    handler.notifyTextAvailable("Remote tests started\n", ProcessOutputTypes.STDOUT);
    final TestMessageBuilder builder = new TestMessageBuilder(new ServiceMessageBuilder("enteredTheMatrix"));
    sendMessage(builder);
  }

  public void sendSuiteTreeStarted(TestTreeStructure.TestItem item) {
    TestMessageBuilder builder = new TestMessageBuilder("suiteTreeStarted");
    builder.item(item).name(getName(item));
    sendMessage(builder);
  }

  public void sendSuiteTreeNode(TestTreeStructure.TestItem item) {
    TestMessageBuilder builder = new TestMessageBuilder("suiteTreeNode");
    builder.item(item).name(getName(item));
    sendMessage(builder);
  }

  public void sendSuiteTreeEnded(TestTreeStructure.TestItem item) {
    TestMessageBuilder builder = new TestMessageBuilder("suiteTreeEnded");
    builder.item(item).name(getName(item));
    sendMessage(builder);
  }

  public void sendTreeEnded() {
    TestMessageBuilder builder = new TestMessageBuilder("treeEnded");
    sendMessage(builder);
  }

  public void sendTestSuiteStarted(TestTreeStructure.TestItem item) {
    final TestMessageBuilder builder =
        new TestMessageBuilder(ServiceMessageBuilder.testSuiteStarted(getName(item)));
    builder.item(item);
    builder.locationHint(item.testElement.getDefinition().id);
    sendMessage(builder);
  }

  public void sendTestSuiteFinished(TestTreeStructure.TestItem item) {
    final TestMessageBuilder builder =
        new TestMessageBuilder(ServiceMessageBuilder.testSuiteFinished(getName(item)));
    builder.item(item);
    sendMessage(builder);
  }

  public void sendTestStarted(TestTreeStructure.TestItem item) {
    final TestMessageBuilder builder =
        new TestMessageBuilder(ServiceMessageBuilder.testStarted(getName(item)));
    builder.item(item);
    builder.locationHint(item.testElement.getDefinition().id);
    sendMessage(builder);
  }

  /**
   * Uses the first message that has expected output for expected and actual; its text goes to
   * details if it spans several lines, otherwise to message. The first message with no expected
   * output then sets details. With no messages, the raw output becomes the message. Missing values
   * are sent as empty strings. Example: [{expected "1", actual "2", message "bad"}, {expected
   * null, message "trace"}] gives message "bad" and details "trace".
   */
  public void sendTestFailed(TestResult result, TestTreeStructure.TestItem item) {
    final TestMessageBuilder builder =
        new TestMessageBuilder(ServiceMessageBuilder.testFailed(getName(item)));
    builder.item(item);

    // The holders are needed because the lambdas below cannot assign to ordinary local variables.
    final AtomicReference<String> messageRef = new AtomicReference<>();
    final AtomicReference<String> detailsRef = new AtomicReference<>();
    if (result.messages != null && result.messages.length > 0) {
      Arrays.stream(result.messages)
          .filter(msg -> msg.expectedOutput != null)
          .findFirst()
          .ifPresent(
              msg -> {
                builder.expected(msg.expectedOutput).actual(msg.actualOutput);
                if (msg.message != null && msg.message.contains("\n")) {
                  detailsRef.set(msg.message);
                } else {
                  messageRef.set(msg.message);
                }
              });
      Arrays.stream(result.messages)
          .filter(msg -> msg.expectedOutput == null)
          .findFirst()
          .ifPresent(msg -> detailsRef.set(msg.message));
    } else if (result.output != null) {
      messageRef.set(result.output);
    }
    String message = messageRef.get() != null ? messageRef.get() : "";
    String details = detailsRef.get() != null ? detailsRef.get() : "";
    builder.message(message).details(details);

    sendMessage(builder);
  }

  /**
   * For a result that is not FAILED, the first message's non-empty text is sent as the test's
   * stdout before the finished message, so it appears in that test's output. Failed results skip
   * this, since sendTestFailed carries their text.
   */
  public void sendTestFinished(TestResult result, TestTreeStructure.TestItem item) {
    final TestMessageBuilder builder =
        new TestMessageBuilder(ServiceMessageBuilder.testFinished(getName(item)));
    builder.item(item).duration(result.duration);
    if (result.status != TestResult.TestStatus.FAILED
        && result.messages != null
        && result.messages.length > 0) {
      final String message = result.messages[0].message;
      if (message != null && !message.isEmpty()) {
        final TestMessageBuilder outputBuilder =
            new TestMessageBuilder(ServiceMessageBuilder.testStdOut(getName(item)));
        outputBuilder.out(message);
        sendMessage(outputBuilder);
      }
    }
    sendMessage(builder);
  }

  private void sendMessage(TestMessageBuilder builder) {
    // The trailing newline closes the line so each message is parsed on its own.
    handler.notifyTextAvailable(builder.toString() + '\n', ProcessOutputTypes.STDOUT);
  }

  private String getName(TestTreeStructure.TestItem item) {
    Test test = item.testElement.getDefinition();
    return test.description != null ? test.description : test.label;
  }
}
