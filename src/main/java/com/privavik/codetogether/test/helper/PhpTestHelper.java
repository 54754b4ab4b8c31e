/*
 * PHPUnit support: lists test classes and methods in a PHP file and maps a phpunit command line
 * back to the test it runs. The command is split on spaces. The --filter value gives the filter,
 * and the two values after --test-suffix give the file path. A filter naming the file itself maps
 * to the whole-file test. Otherwise a Class::method target inside parentheses is resolved to a
 * method in that file and looked up in the monitor.
 */
package com.privavik.codetogether.test.helper;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.codetogether.util.LanguageUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class PhpTestHelper extends AbstractTestHelper {

    public PhpTestHelper(Session session, TestsMonitor monitor) {
        super(session, monitor);
    }

    @Override
    public List<PsiElement> getTestCandidates(PsiFile psiFile) {
        List<PsiElement> candidates = new ArrayList<>();

        // Each test class is followed by its direct test children, so a class entry always comes
        // before its own methods.
        getTestClasses(psiFile).forEach(classElement -> {
            candidates.add(classElement);
            candidates.addAll(Arrays.stream(classElement.getChildren()).filter(this::isTestElement).collect(Collectors.toList()));
        });
        return candidates;
    }

    @Nullable
    @Override
    public List<Test> getTestsFromCommand(String command) {
        if (!isPhpUnitCommand(command))
            return null;

        List<Test> detectedTests = new ArrayList<>();

        // Splitting on single spaces also splits quoted arguments that contain spaces.
        List<String> commandSegments = Arrays.asList(command.split(" "));

        {
            String filter = null;
            Path filePath = null;
            int filterIndex = commandSegments.indexOf("--filter");
            if (filterIndex > -1)
                filter = commandSegments.get(filterIndex + 1);

            int testSuffixIndex = commandSegments.indexOf("--test-suffix");
            if (testSuffixIndex > -1) {
                String filename = commandSegments.get(testSuffixIndex + 1);
                // The value right after --test-suffix is taken as the file name and the next one
                // as the directory, and the path is built as directory then name.
                String filePrefix = commandSegments.get(testSuffixIndex + 2);
                filePath = Paths.get(filePrefix, filename);
            }

            // Both options are required; if either is missing, null is returned rather than an
            // empty list.
            if (filter == null || filePath == null)
                return null;

            // For example, filter "CalcTest" with a path ending in CalcTest.php selects the whole
            // file.
            if ((filter + ".php").equals(filePath.getFileName().toString())) {
                Test test = getTestFromPath(filePath);
                if (test != null)
                    detectedTests.add(test);

            } else {
                String target = extractTargetFromFilter(filter);
                if (target != null) {
                    var elementHandler = getFromTarget(target, filePath);
                    if (elementHandler != null) {
                        detectedTests.add(elementHandler.test);
                    }
                }
            }
        }
        return detectedTests;
    }

    @Override
    public boolean isSupported(PsiFile psiFile) {
        return LanguageUtils.isPhp(psiFile);
    }

    @Override
    protected List<PsiElement> getTestClasses(PsiElement parentElement) {
        List<PsiElement> testClasses = new ArrayList<>();

        // PHP classes sit one level below the file, so test classes are collected from each child
        // of the given element, inside a read action.
        PsiElement[] children = ApplicationManager.getApplication().runReadAction((Computable<PsiElement[]>)parentElement::getChildren);
        for (var fileChild : children)
            testClasses.addAll(super.getTestClasses(fileChild));
        return testClasses;
    }

    @Nullable
    private TestsMonitor.TestHandler getFromTarget(String target, Path filePath) {
        var targetSegments = target.split("::");
        // Anything other than exactly one "::" separator, such as a bare class name, yields no
        // match.
        if (targetSegments.length != 2)
            return null;

        String className = targetSegments[0];
        String methodName = targetSegments[1];
        PsiElement element = getPsiElementForPath(filePath);
        if (!(element instanceof PsiFile))
            return null;

        PsiElement matchingMethod = ApplicationManager.getApplication().runReadAction((Computable<PsiElement>)() -> {
            var classesList = getTestClasses(element);
            // The first test class whose name equals the class part is searched for a test method
            // with the method name.
            Optional<PsiElement> matchingClass = classesList.stream().filter(classElement -> Objects.equals(getElementName(classElement), className)).findFirst();
            return matchingClass.isPresent() ? findMethod(methodName, matchingClass.get()) : null;
        });
        if (matchingMethod == null)
            return null;

        String uri = getUri(filePath, session);
        if (uri != null)
            return monitor.getTestForElement(uri, matchingMethod);
        return null;
    }

    @Nullable
    private static String extractTargetFromFilter(String filter) {
        // Returns the text between the first "(" and the next ")"; for example,
        // "x(CalcTest::testAdd)" gives "CalcTest::testAdd". Returns null when either bracket is
        // absent.
        int start = filter.indexOf('(');
        if (start > -1) {
            String result = filter.substring(start + 1);
            int end = result.indexOf(')');
            if (end > -1)
                return result.substring(0, end);
        }
        return null;
    }

    private boolean isPhpUnitCommand(String command) {
        return command.contains("phpunit");
    }
}
