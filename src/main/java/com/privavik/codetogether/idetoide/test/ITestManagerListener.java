/*
 * Callback for test tree changes; ChangeType names the triggering run step.
 */
package com.privavik.codetogether.idetoide.test;

public interface ITestManagerListener {
	public enum ChangeType {
		TESTS_CHANGED, TESTS_ENQUEUED, TESTS_STARTED, TESTS_RESULTS
	}

	public void testsChanged(ChangeType change);
}
