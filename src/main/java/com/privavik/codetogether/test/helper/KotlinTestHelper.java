/*
 * Kotlin test support: collects test classes and their methods from a Kotlin file. For JUnit runs
 * through Maven, it sends each test's error text to the remote console instead of the usual
 * printout. Commands are never mapped to tests here, since getTestsFromCommand returns null.
 */
package com.privavik.codetogether.test.helper;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.comms.MessageEvent;
import com.privavik.codetogether.idetoide.comms.IConsoleService;
import com.privavik.codetogether.services.ConsoleService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.SessionTestManager;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.codetogether.util.LanguageUtils;
import com.privavik.codetogether.util.RunType;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testIntegration.TestFinderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KotlinTestHelper extends AbstractTestHelper {

    public KotlinTestHelper(Session session, TestsMonitor monitor) {
        super(session, monitor);
    }

    @Nullable
    @Override
    public List<Test> getTestsFromCommand(String command) {
        return null;
    }

    /**
     * Special handling for Kotlin tests run through Maven.
     * The error message and stack trace of the test are passed through the console service to the remote side.
     */
    @Override
    public void handleTestResult(SessionTestManager.TestRun testRun, @NotNull SMTestProxy testProxy) {
        // A result is handled here exactly when skipTestResultPrinting reports this run type, so
        // the two methods must stay in step.
        if (!this.skipTestResultPrinting(testRun))
            return;

        session.clientService.<IConsoleService>getService(IConsoleService.class).thenAccept(consoleService -> {
            CompletableFuture<ConsoleService.ConsoleMessage> messageFuture = new CompletableFuture<>();
            // The future is registered with the console before it is filled; the message reaches
            // the remote side once complete is called below.
            consoleService.sendMessage(testRun.consoleId, messageFuture);

            // Error message and stack trace are joined with no separator; when both are null, an
            // empty message is still sent.
            String message = "";
            if (testProxy.getErrorMessage() != null)
                message += testProxy.getErrorMessage();
            if (testProxy.getStacktrace() != null)
                message += testProxy.getStacktrace();
            messageFuture.complete(new ConsoleService.ConsoleMessage(MessageEvent.Category.CONSOLE, message));
        });
    }

    @Override
    public boolean skipTestResultPrinting(SessionTestManager.TestRun testRun) {
        return testRun.type == RunType.KOTLIN_JUNIT_MAVEN;
    }

    @Override
    public List<PsiElement> getTestCandidates(PsiFile psiFile) {
        List<PsiElement> classes = getTestClasses(psiFile);
        // With no test classes at top level, the top-level elements that the test finder marks as
        // tests are returned, without the kind check.
        if (classes.isEmpty())
            return Arrays.stream(psiFile.getChildren()).filter(TestFinderHelper::isTest).collect(Collectors.toList());

        List<PsiElement> testsForClasses = new ArrayList<>();
        for (PsiElement classElement : classes) {
            if (TestFinderHelper.isTest(classElement))
                testsForClasses.add(classElement);

            List<PsiElement> testMethods = new ArrayList<>();
            // Methods are searched one level below each class child rather than among the class's
            // direct children, for example inside the class body element.
            for (PsiElement classChild : classElement.getChildren())
                testMethods.addAll(getTestMethods(classChild));
            testsForClasses.addAll(testMethods);
        }
        return testsForClasses;
    }

    @Override
    public boolean isSupported(PsiFile psiFile) {
        return LanguageUtils.isKotlin(psiFile);
    }

    public static boolean isJunitCommand(String command) {
        // Both substrings must appear; for example, a classpath containing kotlin-test-junit
        // matches.
        return command.contains("kotlin-test") && command.contains("junit");
    }
}
