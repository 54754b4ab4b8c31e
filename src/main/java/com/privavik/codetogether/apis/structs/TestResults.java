/*
 * Batch of TestResult entries for one execution id, with a flag that is set while execution is
 * still running.
 */
package com.privavik.codetogether.apis.structs;

import java.util.List;

public class TestResults {
    public List<TestResult> results;
    public String executionId;
    public boolean stillRunning;
}
