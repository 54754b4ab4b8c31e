/*
 * Holds the client-side model of the remote test tree: a list of top-level TestElement nodes, an
 * index of every element by test id and an index of elements by location URI. Test definitions
 * arrive through syncTestElements, which adds, refreshes and removes elements and then rebuilds
 * the URI index. Status changes and results arrive through enqueued, started and syncTestResults,
 * which look elements up by id and ignore ids they don't know. syncTestResults also records the
 * leaf tests of the current execution and the most recent leaf that got a result. clearTests wipes
 * all of this state, while clearResults keeps the tree and only drops results.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResult;
import com.privavik.codetogether.apis.structs.TestResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestRoot implements TestBase {

    /**
     * Identifies one execution by its id and collects the leaf elements that received a result
     * during it; it is a set, so repeated results for the same test count once.
     */
    private class LastExecution {
        protected final String id;
        protected final Set<TestElement> tests = new HashSet<>();

        LastExecution(String id) {
            this.id = id;
        }
    }

    TestRoot() {}

    private List<TestElement> rootElements       = new ArrayList<>();
    /**
     * Contains every element of the tree, nested ones included, so it is the lookup used by each
     * status and result update.
     */
    private Map<String, TestElement> elementsByID = new HashMap<>();
    /**
     * Derived from elementsByID and rebuilt as a whole whenever syncTestElements adds or removes
     * an element; elements without a location are left out.
     */
    private Map<String, List<TestElement>> elementsByURI = new HashMap<>();
    private LastExecution last;
    private boolean hasResults = false;

    private TestElement latestTestWithResults;

    @Override
    public String getId() {
        return "__root";
    }

    /**
     * Checks only the status of the top-level elements, not of nested ones; any FAILED one gives
     * true.
     */
    public synchronized boolean hasFailures() {
        for (TestElement next : rootElements) {
            if (next.getStatus() == TestElement.Status.FAILED) return true;
        }
        return false;
    }

    public boolean hasResults() {
        return hasResults;
    }

    @Override
    public TestBase getParent() {
        return null;
    }

    @Override
    public String getTestName() {
        return "Root";
    }

    /**
     * Returns an empty list for an unknown URI, otherwise a read-only view of the indexed list; a
     * later rebuild creates new lists rather than changing this one.
     */
    public synchronized List<TestElement> getTestsForURI(String uri) {
        List<TestElement> tests = elementsByURI.get(uri);
        if (tests == null) return Collections.emptyList();
        return Collections.unmodifiableList(tests);
    }

    @Override
    public synchronized List<TestElement> getChildren() {
        // Returns the live list, not a copy, so callers see and can change the top-level elements.
        return rootElements;
    }

    @Override
    public synchronized boolean hasChildren() {
        return !rootElements.isEmpty();
    }

    public synchronized void clearTests() {
        rootElements.clear();
        elementsByID.clear();
        elementsByURI.clear();
        last = null;
        hasResults = false;
        latestTestWithResults = null;
    }

    @Override
    public synchronized void clearResults() {
        // Resets results only through the top-level elements; the execution record in last is
        // kept.
        for (TestElement next : rootElements) {
            next.clearResults();
        }
        hasResults = false;
        latestTestWithResults = null;
    }

    
    public synchronized List<TestElement> getAllFailedTestElements() {
        List<TestElement> failures = new ArrayList<TestElement>();
        if (!hasChildren()) return failures;
        expandFailures(getChildren(), failures);
        return failures;
    }    

    public synchronized List<TestElement> getLastRunTestElements() {
        if (last == null)
            return Collections.emptyList();
        // Copies the set so callers can't change it; the order follows the hash set, not the order
        // of execution.
        return new ArrayList<TestElement>(last.tests);
    }
    
    /**
     * Walks the tree depth first and collects leaves that report a failure; inner nodes are never
     * added themselves, whatever their own state.
     */
    private void expandFailures(List<TestElement> children,
            List<TestElement> failures) {
        for(TestElement child : children) {
            if (!child.hasChildren()) {
                if (child.isFailure())
                    failures.add(child);
            } else {
                expandFailures(child.getChildren(), failures);
            }
        }
    }

    /**
     * Ids without a known element are skipped silently; started behaves the same way.
     */
    public synchronized void enqueued(String[] testIDs) {
        for (String id : testIDs) {
            TestElement match = elementsByID.get(id);
            if (match != null)
                match.setStatus(TestElement.Status.ENQUEUED);
        }
    }

    public synchronized void started(String[] testIDs) {
        for (String id : testIDs) {
            TestElement match = elementsByID.get(id);
            if (match != null)
                match.setStatus(TestElement.Status.RUNNING);
        }
    }
    
    /**
     * Use this method to sync test elements from definition.
     */
    public synchronized void syncTestElements(Test[] exposedTests) {
        // Sorts the caller's array in place by id length, then alphabetically, so shorter ids are
        // handled first; e.g. "b", "ab", "a" become "a", "b", "ab". A new test is attached only
        // when its parent is already indexed, so this order matters when parent ids are shorter
        // than those of their children.
        Arrays.sort(exposedTests, (a, b) -> {
            if (a.id.length() < b.id.length())
                return -1;
            else if (a.id.length() > b.id.length())
                return 1;
            else
                return a.id.compareTo(b.id);
        });
        boolean changed = false;
        // Starts as all known ids; each id seen in the input is taken out, so what remains
        // afterwards are elements that are no longer exposed.
        Set<String> currentIDs = new HashSet<>(elementsByID.keySet());
        for (Test next : exposedTests) {
            if (currentIDs.remove(next.id)) {
                // already known, only refresh its definition
                TestElement existing = elementsByID.get(next.id);
                existing.setDefinition(next);
            } else {
                changed = true;
                if (next.parentId == null) {
                    TestElement element = new TestElement(this, next);
                    rootElements.add(element);
                    elementsByID.put(next.id, element);
                } else {
                    // A new test whose parent id is not indexed is skipped without error, although
                    // changed is already set.
                    TestElement parent = elementsByID.get(next.parentId);
                    if (parent != null) {
                        TestElement element = new TestElement(parent, next);
                        parent.getChildren().add(element);
                        elementsByID.put(next.id, element);
                    }
                }
            }
        }
        if (!currentIDs.isEmpty()) {
            changed = true;
            String[] toRemove = currentIDs.toArray(new String[currentIDs.size()]);
            // Reverse of the first order: longest ids first, then descending, so with ids "a" and
            // "ab" the element "ab" is detached before "a".
            Arrays.sort(toRemove, (a, b) -> {
                if (b.length() < a.length())
                    return -1;
                else if (b.length() > a.length())
                    return 1;
                else
                    return b.compareTo(a);
            });
            for (String id : toRemove) {
                TestElement match = elementsByID.remove(id);
                if (match != null) {
                    // Detaches the element from its parent's child list and drops it from the
                    // current execution, so getLastRunTestElements no longer returns it.
                    match.getParent().getChildren().remove(match);
                    if (last != null) {
                        last.tests.remove(match);
                    }
                }
            }
        }
        // Only an added or removed element triggers the rebuild; refreshing the definition of a
        // known test alone does not.
        if (changed) {
            elementsByURI.clear();
            // must rebuild the URI index
            for (TestElement next : elementsByID.values()) {
                if (!next.hasLocation()) continue;
                String uri = next.getDefinition().location.getUri();
                List<TestElement> tests = elementsByURI.get(uri);
                if (tests == null) {
                    tests = new ArrayList<TestElement>();
                    elementsByURI.put(uri, tests);
                }
                tests.add(next);
            }
        }
    }

    /**
     * Applies the given test results to the known test elements.
     */
    public synchronized void syncTestResults(TestResults results) {
        // Set before any result is applied, so it is true even when results is null or names only
        // unknown tests.
        hasResults = true;
        // check if we have a new execution
        if (last == null || !last.id.equals(results.executionId))
            last = new LastExecution(results.executionId);
        if (results.results != null) {
            for (TestResult next : results.results) {
                TestElement element = elementsByID.get(next.testId);
                if (element != null) {
                    // A missing completion time (zero or below) is filled with the local clock,
                    // and the change is made in the passed-in TestResult itself.
                    if (next.completedAt <= 0)
                        next.completedAt = System.currentTimeMillis();
                    element.setResult(next);
                    if (!element.hasChildren()) { // add only leaf tests as last execution tests
                        last.tests.add(element);
                        // Follows the input order, so the last leaf in the last batch becomes the
                        // latest.
                        latestTestWithResults = element;
                    }
                }
            }
        }
    }

    public TestElement getLatestTestWithResults() {
        return latestTestWithResults;
    }

    /**
     * Returns test by ID or null
     */
    public synchronized TestElement getTestByID(String id) {
        return elementsByID.get(id);
    }

}
