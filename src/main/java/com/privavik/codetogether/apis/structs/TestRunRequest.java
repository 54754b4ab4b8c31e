/*
 * Plain public-field holder pairing an execution ID with the array of test IDs to run.
 */
package com.privavik.codetogether.apis.structs;

public class TestRunRequest
{
    public String executionId;
    public String[] testIDs;
}
