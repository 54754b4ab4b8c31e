/*
 * Python test support for pytest and unittest. It finds test classes, methods and functions in a
 * Python file, and maps a pytest command to a test through its --target or --path option. Target
 * lookup searches the project's files by name, then matches a top-level element and, for a dotted
 * name, a method of that class. For pytest and unittest runs, failure output is relayed to the
 * remote console. The test proxy is printed into an in-memory printer; once printing finishes,
 * pytest progress lines are aligned and a future the console service is already waiting on is
 * completed.
 */
package com.privavik.codetogether.test.helper;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.codetogether.comms.MessageEvent;
import com.privavik.codetogether.idetoide.comms.IConsoleService;
import com.privavik.codetogether.services.ConsoleService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.MemoryTestPrinter;
import com.privavik.codetogether.test.SessionTestManager;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.codetogether.util.LanguageUtils;
import com.privavik.codetogether.util.RunType;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testIntegration.TestFinderHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PythonTestHelper extends AbstractTestHelper {

    /**
     * Pattern to detect progress messages in Pytest console output
     */
    private static final Pattern progressPattern = Pattern.compile("(PASSED|FAILED)\\s*\\[\\s*\\d+%]");


    public PythonTestHelper(Session session, TestsMonitor monitor) {
        super(session, monitor);
    }

    @Nullable
    @Override
    public List<Test> getTestsFromCommand(String command) {
        if (!isPytestCommand(command))
            return null;

        // Non-pytest commands return null, while a pytest command with no resolvable test returns
        // an empty list.
        List<Test> detectedTests = new ArrayList<>();
        List<String> commandSegments = Arrays.asList(command.split(" "));

        {
            int targetOptionIndex = commandSegments.indexOf("--target");
            // The target option is used only when it appears after the first segment. Otherwise
            // the --path option is tried, and its value resolves to a file or directory through
            // getTestFromPath.
            if (targetOptionIndex > 0) {
                Test test = getFromTarget(commandSegments, targetOptionIndex + 1);
                if (test != null)
                    detectedTests.add(test);
            } else {
                int pathOptionIndex = commandSegments.indexOf("--path");
                if (pathOptionIndex > -1) {
                    String absolutePath = commandSegments.get(pathOptionIndex + 1);
                    Path path = Paths.get(absolutePath);
                    Test test = getTestFromPath(path);
                    if (test != null)
                        detectedTests.add(test);
                }
            }
        }
        return detectedTests;
    }
    
    @Override
    public List<PsiElement> getTestCandidates(PsiFile psiFile) {
        List<PsiElement> classes = getTestClasses(psiFile);
        // When the file has no test class, the top-level test elements are returned. Otherwise
        // each class is collected along with the test methods found one level below its children.
        if (classes.isEmpty())
            return Arrays.stream(psiFile.getChildren()).filter(TestFinderHelper::isTest).collect(Collectors.toList());

        List<PsiElement> testsForClasses = new ArrayList<>();
        for (PsiElement classElement : classes) {
            if (TestFinderHelper.isTest(classElement))
                testsForClasses.add(classElement);

            List<PsiElement> testMethods = new ArrayList<>();
            for (PsiElement classChild : classElement.getChildren())
                testMethods.addAll(getTestMethods(classChild));
            testsForClasses.addAll(testMethods);
        }
        return testsForClasses;
    }

    @Override
    public boolean isSupported(PsiFile psiFile) {
        return LanguageUtils.isPython(psiFile);
    }

    @Override
    public void handleTestResult(SessionTestManager.TestRun testRun, @NotNull SMTestProxy testProxy) {
        // Acts only for pytest and unittest runs, matching skipTestResultPrinting, and only when
        // the proxy carries a non-empty error message.
        if (!this.skipTestResultPrinting(testRun))
            return;

        if (testProxy.getErrorMessage() == null || testProxy.getErrorMessage().isEmpty())
            return;

        /* Printing the test proxy gives the full test failure message */
        session.clientService.<IConsoleService>getService(IConsoleService.class).thenAccept(consoleService -> {
            CompletableFuture<ConsoleService.ConsoleMessage> messageFuture = new CompletableFuture<>();
            // The future is handed to the console first and completed after printing ends, so the
            // message is sent only once the printer holds the full text.
            consoleService.sendMessage(testRun.consoleId, messageFuture);
            MemoryTestPrinter printer = new MemoryTestPrinter();

            testProxy.printOn(printer);
            printer.getPrintingCompleted().thenAccept(Void -> {
                String message = printer.getMessage();

                /* Pytest progress messages are realigned before sending them to the remote side */
                String[] lines = message.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (isPytestProgressMessage(lines[i]))
                        lines[i] = unifyPytestProgressMessage(lines[i]);
                }
                // Rejoining keeps the original line order and ends the message with a line break.
                String processedMessage = String.join("\n", lines) + "\n";

                ConsoleService.ConsoleMessage consoleMessage = new ConsoleService.ConsoleMessage(MessageEvent.Category.CONSOLE, processedMessage);
                messageFuture.complete(consoleMessage);
            });
        });
    }

    @Override
    public boolean skipTestResultPrinting(SessionTestManager.TestRun testRun) {
        // Both pytest and unittest runs are printed through handleTestResult instead of the
        // default printing.
        return testRun.type == RunType.PYTHON_PYTEST || testRun.type == RunType.PYTHON_UNITTEST;
    }

    public static boolean isPytestCommand(String command) {
        return command.contains("pytest");
    }

    public static boolean isUnittestCommand(String command) {
        // Both words must appear, as in "python -m unittest".
        return command.contains("python") && command.contains("unittest");
    }

    public static boolean isPytestProgressMessage(String message) {
        return progressPattern.matcher(message).matches();
    }

    /**
     * Rearranges the pytest progress message with a fixed gap between the status and the percentage.
     * @param message Original pytest progress message
     * @return Processed string
     */
    public static String unifyPytestProgressMessage(String message) {
        // Keeps the status word before the first space, adds a fixed gap of spaces, then appends
        // the rest trimmed of surrounding spaces. For example, "FAILED   [100%]" becomes "FAILED",
        // the gap, then "[100%]".
        String unifiedMessage = message.substring(0, message.indexOf(" "));
        unifiedMessage += "                ";
        unifiedMessage += message.substring(message.indexOf(" ")).trim();
        return unifiedMessage;
    }

    @Nullable
    private Test getFromTarget(List<String> commandSegments, int valueIndex) {
        String targetValue = commandSegments.get(valueIndex);
        // A value such as "test_calc.py::TestCalc.test_add" gives the file name "test_calc.py" and
        // the in-file name "TestCalc.test_add".
        String[] targetSegments = targetValue.split("::");
        String filename = targetSegments[0];
        String inFile = targetSegments[1];

        PsiFile[] matchingFiles = ApplicationManager.getApplication().runReadAction((Computable<PsiFile[]>)() ->
                FilenameIndex.getFilesByName(session.project, filename, GlobalSearchScope.projectScope(session.project)));
        if (matchingFiles.length == 0)
            return null;

        String[] inFileSegments = inFile.split("\\.");
        String parentName = inFileSegments.length != 0 ? inFileSegments[0] : inFile;
        // A child name is set only when the in-file part has exactly two dot segments.
        // "TestCalc.test_add" gives parent "TestCalc" and child "test_add", while "test_add" alone
        // targets a top-level element.
        String childName = inFileSegments.length == 2 ? inFileSegments[1] : null;
        TestsMonitor.TestHandler testHandler = Arrays.stream(matchingFiles).map(psiFile -> {
            VirtualFile file = psiFile.getVirtualFile();
            String uri = session.modules.toURI(file);
            // Children are read in one read action and matched in another, and the first file that
            // yields a handler wins.
            PsiElement[] children = ApplicationManager.getApplication().runReadAction((Computable<PsiElement[]>)psiFile::getChildren);
            return ApplicationManager.getApplication().runReadAction((Computable<TestsMonitor.TestHandler>)() -> {
            for (var child : children) {
                String name = getElementName(child);
                if (Objects.equals(name, parentName)) {
                    if (childName == null)
                        return monitor.getTestForElement(uri, child);

                    // With a child name, only a class parent is searched; a matching parent of
                    // another kind is passed over and the loop goes on to later children.
                    SymbolKind childKind = KindFactory.getSymbolKind(child);
                    if (childKind == SymbolKind.Class) {
                        PsiElement matchingMethod = findMethod(childName, child);
                        return matchingMethod != null ? monitor.getTestForElement(uri, matchingMethod) : null;
                    }
                }
            }
            return null;
            });
        }).filter(Objects::nonNull).findFirst().orElse(null);

        if (testHandler != null)
            return testHandler.test;
        return null;
    }

    @Nullable
    @Override
    protected PsiElement findMethod(String name, PsiElement classElement) {
        // Python class methods lie one level below the class's children, for example in the class
        // body. Each child is therefore searched in turn, and the first test method with the given
        // name is returned.
        for (PsiElement classChild : classElement.getChildren()) {
            PsiElement matchingMethod = super.findMethod(name, classChild);
            if (matchingMethod != null)
                return matchingMethod;
        }
        return null;
    }
}
