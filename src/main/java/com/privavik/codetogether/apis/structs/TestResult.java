/*
 * Result of one test with status, duration, output, messages and completion time. Because sent is
 * transient, it is left out of serialization.
 */
package com.privavik.codetogether.apis.structs;

public class TestResult {
    public String testId;
    public TestStatus status;
    public long duration;
    public String output;
    public TestMessage[] messages;
    public long completedAt;
    public static enum TestStatus {PASSED, WARNING, FAILED};
    public transient boolean sent;
}
