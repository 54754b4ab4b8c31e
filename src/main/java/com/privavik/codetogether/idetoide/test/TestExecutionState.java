/*
 * Turns test events from a shared session into an IntelliJ test run. execute creates a handler
 * with no real process and a console that parses the service messages written to it, then
 * registers this object with the session's test manager. After that, the callbacks (testRunQueued,
 * testRunStarted, testsFinished, testFailed, testFinished, testRunEnded) update a
 * TestTreeStructure and send suite and test start and finish messages through TestMessageService.
 * Calls share three pieces of state: the processing state, the suite opened last, and a map of
 * started tests used to resolve console locations. execute must come before any callback, because
 * the message service is created there.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResult;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.test.TestTreeStructure.TestItem;
import com.privavik.codetogether.idetoide.test.TestTreeStructure.TestItemState;
import com.privavik.codetogether.idetoide.test.launch.TestRunConfiguration;
import com.privavik.codetogether.idetoide.test.trace.HyperlinkJavaFilter;
import com.privavik.codetogether.idetoide.test.trace.HyperlinkPythonFilter;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.psi.LazyPsiElement;
import org.wso2.lsp4intellij.contributors.psi.LazyTestPsiElement;

public class TestExecutionState implements RunProfileState, SMTestLocator {

    /**
     * The same name is passed to the console properties and to the console factory, so the console
     * is set up for one framework name.
     */
    public static final String TEST_FRAMEWORK_NAME = "ct-tests";

    private final TestRunConfiguration runConfiguration;
    private final TestTreeStructure treeStructure;
    private final ClSession session;

    /**
     * Null when built with the two-argument constructor; setExecutionId can fill it in later, and
     * execute passes the value at that moment to executionStarted.
     */
    private String executionId;
    private TestMessageService messageService;
    /**
     * Starts as NONE and becomes QUEUED the first time a run is initialized; nothing in this class
     * sets it back to NONE.
     */
    private ProcessingState state;
    private ProcessHandler processHandler;
    /**
     * The suite started most recently; endCurrentTestSuiteIfNecessary closes it when an item
     * outside it starts.
     */
    private TestItem currentSuite;
    /**
     * Keyed by tree node id and filled only as items start, so getLocation can resolve only tests
     * that have already been started.
     */
    private final Map<String, Test> testsById = new HashMap<>();

    public TestExecutionState(
            @NotNull TestRunConfiguration runConfiguration,
            @NotNull ClSession session,
            @Nullable String executionId) {
        this.runConfiguration = runConfiguration;
        this.session = session;
        this.executionId = executionId;
        treeStructure = new TestTreeStructure(session.testManager);
        state = ProcessingState.NONE;
    }

    public TestExecutionState(
            TestRunConfiguration runConfig,
            ClSession session) {
        this(runConfig, session, null);
    }

    @NotNull
    @Override
    public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner)
            throws ExecutionException {
        // A new handler and message service are made on each execute call; every later message is
        // text written to this handler, which the attached console reads.
        processHandler = new TestProcessHandler();
        messageService = new TestMessageService(processHandler);
        try {
            final SMTRunnerConsoleProperties consoleProperties =
                    new SMTRunnerConsoleProperties(runConfiguration, TEST_FRAMEWORK_NAME, executor) {

                        @NotNull
                        @Override
                        public SMTestLocator getTestLocator() {
                            // Returning this object makes the console resolve location hints
                            // through getLocation below.
                            return TestExecutionState.this;
                        }
                    };
            final BaseTestsOutputConsoleView console =
                    SMTestRunnerConnectionUtil.createAndAttachConsole(
                            TEST_FRAMEWORK_NAME, processHandler, consoleProperties);
            console.addMessageFilter(new HyperlinkJavaFilter(session));
            console.addMessageFilter(new HyperlinkPythonFilter(session));

            // Registration happens after the console is attached, so messages sent by the
            // callbacks reach a console that parses them.
            session.testManager.executionStarted(executionId, this);

            return new DefaultExecutionResult(console, processHandler, AnAction.EMPTY_ARRAY);
        } catch (Exception e) {
            // On any failure the handler is destroyed, which reports termination, and a result
            // with the handler but no console is returned instead of an exception.
            CodeTogetherCore.log(e);
            processHandler.destroyProcess();
            return new DefaultExecutionResult(processHandler);
        }
    }

    @Override
    @NotNull
    public List<Location> getLocation(
            @NonNls @NotNull String protocol,
            @NonNls @NotNull String testId,
            @NonNls @NotNull Project project,
            @NotNull GlobalSearchScope scope) {
        // Returns at most one location and an empty list for an unknown id. A test with no
        // location but with a parent falls back to the parent; for example, a test with a null
        // location and parentId "p" resolves through the entry for "p".
        final List<Location> targetElements = new ArrayList<>();
        Test test = testsById.get(testId);
        if (test != null) {
            if (test.location == null && test.parentId != null) {
                test = testsById.get(test.parentId);
            }
            if (test.location != null) {
                final LazyPsiElement element = new LazyTestPsiElement(test, project);
                final Location<PsiElement> location = new PsiLocation<>(element);
                targetElements.add(location);
            }
        }
        return targetElements;
    }

    public Test[] getTests() {
        return runConfiguration.getTests();
    }

    @Nullable
    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    /**
     * Always rebuilds the tree with includedOnly false and sends a run-started message, even if a
     * run is already queued.
     */
    public void testRunQueued(String[] testIds) {
        synchronized (treeStructure) {
            initializeTestRun(testIds, false);
            state = ProcessingState.QUEUED;
        }
    }

    /**
     * Initializes the run only if nothing queued it before, using includedOnly true; the whole
     * method holds the tree lock, as testRunQueued does.
     */
    public void testRunStarted(String[] testIds) {
        synchronized (treeStructure) {
            if (state == ProcessingState.NONE) {
                initializeTestRun(testIds, true);
                state = ProcessingState.QUEUED;
            }
            // Sorting the ids as strings gives a fixed order, and an id that is a prefix of
            // another comes first, so "a" is handled before "a.b".
            Arrays.stream(testIds)
                    .sorted()
                    .map(id -> treeStructure.getOrCreate(id).orElse(null))
                    .filter(Objects::nonNull)
                    .forEach(
                            testItem -> {
                                // The current suite is ended before starting, as the precondition
                                // on endCurrentTestSuiteIfNecessary requires.
                                endCurrentTestSuiteIfNecessary(testItem);
                                startTestIfNecessary(testItem);
                            });
        }
    }

    public void testRunEnded() {
        // Suites still open are closed from the roots down before the end text is written and the
        // handler is destroyed.
        endTestSuites(treeStructure.getRoots());
        messageService.sendTestRunEnded();
    }

    /**
     * If no run was initialized, the tree is built from the ids in the results. Results are
     * handled in testId order; a null status, or any status other than PASSED or FAILED, is
     * skipped.
     */
    public void testsFinished(TestResults testResults) {
        if (state == ProcessingState.NONE) {
            final String[] testIds =
                    testResults.results.stream().map(result -> result.testId).toArray(String[]::new);
            initializeTestRun(testIds, true);
            state = ProcessingState.QUEUED;
        }
        testResults.results.stream()
                .sorted(Comparator.comparing(t -> t.testId))
                .forEach(
                        result -> {
                            if (result.status == null) {
                                return;
                            }
                            switch (result.status) {
                                case PASSED:
                                    testFinished(result);
                                    break;
                                case FAILED:
                                    testFailed(result);
                                    break;
                                default:
                            }
                        });
    }

    /**
     * Items already finished and items whose element has children are ignored, so each leaf
     * reports at most once and suites are closed only by the suite logic. The failure message is
     * sent before the finished message.
     */
    public void testFailed(TestResult result) {
        treeStructure
                .getOrCreate(result.testId)
                .ifPresent(
                        item -> {
                            if (item.state == TestItemState.FINISHED || item.testElement.hasChildren()) {
                                return;
                            }
                            endCurrentTestSuiteIfNecessary(item);
                            startTestIfNecessary(item);
                            messageService.sendTestFailed(result, item);
                            messageService.sendTestFinished(result, item);
                            item.result = result;
                            item.state = TestItemState.FINISHED;
                        });
    }

    /**
     * Same flow as testFailed, but sends only the finished message.
     */
    public void testFinished(TestResult result) {
        treeStructure
                .getOrCreate(result.testId)
                .ifPresent(
                        item -> {
                            if (item.state == TestItemState.FINISHED || item.testElement.hasChildren()) {
                                return;
                            }
                            endCurrentTestSuiteIfNecessary(item);
                            startTestIfNecessary(item);
                            messageService.sendTestFinished(result, item);
                            item.result = result;
                            item.state = TestItemState.FINISHED;
                        });
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    /**
     * Starts ancestors before the item by recursion. An item with children is reported as a suite
     * and becomes currentSuite; a leaf is reported as a test. Items already started or finished
     * stop the recursion, so each node is announced once.
     */
    private void startTestIfNecessary(TestItem item) {
        if (item.state == TestTreeStructure.TestItemState.STARTED
                || item.state == TestTreeStructure.TestItemState.FINISHED) {
            return;
        }
        if (item.parent != null) {
            // parents are started first so nested children are shown under their suite
            startTestIfNecessary(item.parent);
        }
        // The definition is recorded under the node id, which makes the test resolvable by
        // getLocation.
        testsById.put(item.nodeId, item.testElement.getDefinition());
        if (item.children.size() > 0) {
            messageService.sendTestSuiteStarted(item);
            currentSuite = item;
        } else {
            messageService.sendTestStarted(item);
        }
        item.state = TestTreeStructure.TestItemState.STARTED;
    }

    private void initializeTestRun(String[] testIds, boolean includedOnly) {
        // includedOnly is true on the start and finish paths and false on the queued path; a
        // run-started message follows each rebuild.
        treeStructure.updateTestTree(testIds, includedOnly);
        messageService.sendTestRunStarted();
    }

    /**
     * Checks if currentSuite needs to be ended. Must be invoked before any test suite or leaf is
     * started or already ended.
     */
    private void endCurrentTestSuiteIfNecessary(TestItem item) {
        if (currentSuite == null) {
            return;
        }
        // traverse parent nodes of item to find out if any one matches current test suite
        // currentSuite will not be ended
        for (TestItem parentItem = item; parentItem != null; parentItem = parentItem.parent) {
            // Example: item X has parentNodeId "B", and B has parentNodeId "S". If currentSuite is
            // S, the first step compares "B", the second matches "S", and S stays open.
            final String parentId = parentItem.parentNodeId;
            if (currentSuite.nodeId.equals(parentId)) {
                return; // no current suite ended
            }
        }

        if (item.state == TestTreeStructure.TestItemState.STARTED
                || item.state == TestTreeStructure.TestItemState.FINISHED) {
            // cannot end currentSuite because this test is already started or finished
            return;
        }
        if (currentSuite.state != TestTreeStructure.TestItemState.STARTED) {
            // currentSuite must have already finished
            return;
        }
        if (item.parent != null && currentSuite.nodeId.equals(item.parent.nodeId)) {
            // currentSuite is the parent of this item - cannot be ended
            return;
        }

        // do end currentSuite
        endTestSuiteWithParents(currentSuite);
    }

    /**
     * Finishes the suite if it is started, then walks upward. The parent is ended too when this
     * suite's element is the only child of its parent, or when every sibling found in the tree is
     * FINISHED. Siblings the tree does not know count as finished.
     */
    private void endTestSuiteWithParents(@NotNull TestItem testSuite) {
        if (testSuite == null) {
            return;
        }
        if (testSuite.state == TestItemState.STARTED) {
            messageService.sendTestSuiteFinished(testSuite);
            testSuite.state = TestItemState.FINISHED;
        }
        TestBase testBase = testSuite.testElement.getParent();
        List<TestElement> children = testBase.getChildren();
        if (children != null) {
            if (children.size() == 1) {
                endTestSuiteWithParents(testSuite.parent);
            } else {
                // Example: siblings T (FINISHED) and U (STARTED) make noneMatch return false, so
                // the parent stays open until U finishes and a later call reaches it.
                boolean allFinished =
                        children.stream()
                                .noneMatch(
                                        child -> {
                                            if (child.getId().equals(testSuite.testElement.getId())) {
                                                return false;
                                            }
                                            TestTreeStructure.TestItem item =
                                                    treeStructure.getTreeItemById(child.getId());
                                            return item != null && item.state != TestItemState.FINISHED;
                                        });
                if (allFinished) {
                    endTestSuiteWithParents(testSuite.parent);
                }
            }
        }
        if (children != null && children.size() == 1) {
            endTestSuiteWithParents(testSuite.parent);
        }
    }

    /**
     * Depth-first: nested suites get their finished message before their parent's. Leaves are left
     * untouched.
     */
    private void endTestSuites(List<TestItem> items) {
        for (TestItem item : items) {
            if (item.children.size() > 0) {
                endTestSuites(item.children);
                messageService.sendTestSuiteFinished(item);
                item.state = TestTreeStructure.TestItemState.FINISHED;
            }
        }
    }

    /**
     * NONE means no initializeTestRun has happened yet; QUEUED means the tree and the run-started
     * message are in place.
     */
    public enum ProcessingState {
        NONE,
        QUEUED
    }
}
