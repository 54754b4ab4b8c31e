/*
 * Node contract for the test tree: identity, label, parent and child links, and result reset.
 */
package com.privavik.codetogether.idetoide.test;

import java.util.List;

public interface TestBase {

	public String getId();

	public String getTestName();

	public TestBase getParent();

	public List<TestElement> getChildren();

	public boolean hasChildren();

	public void clearResults();

}
