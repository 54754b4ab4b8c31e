/*
 * Base for language-specific test helpers that find test elements in PSI trees and map run
 * commands or file paths back to tests tracked by the session's TestsMonitor. Subclasses supply
 * candidate discovery, command parsing and language support. The shared methods resolve a
 * filesystem path to a virtual file, a PSI file or directory and a session URI, then ask the
 * monitor for the matching test handler. Element filtering rests on isTestElement, which combines
 * the symbol kind with the platform's test detection.
 */
package com.privavik.codetogether.test.helper;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.SessionTestManager;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.testIntegration.TestFinderHelper;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestHelper {

    protected Session session;
    protected TestsMonitor monitor;

    public AbstractTestHelper(Session session, TestsMonitor monitor) {
        this.session = session;
        this.monitor = monitor;
    }

    public abstract List<PsiElement> getTestCandidates(PsiFile psiFile);

    @Nullable
    public abstract List<Test> getTestsFromCommand(String command);

    public abstract boolean isSupported(PsiFile psiFile);

    /**
     * Does nothing by default; subclasses override it to forward results of their own run types to
     * the remote console.
     */
    public void handleTestResult(SessionTestManager.TestRun testRun, @NotNull SMTestProxy testProxy) {
    }

    public boolean skipTestResultPrinting(SessionTestManager.TestRun testRun) {
        return false;
    }

    /**
     * Resolves the path twice: once to a PSI element, and once to a virtual file to get its URI.
     * Any null along the way yields null, as does a monitor with no handler for that URI and
     * element.
     */
    protected Test getTestFromPath(Path path) {
        PsiElement element = getPsiElementForPath(path);
        if (element == null)
            return null;

        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
        if (file == null)
            return null;

        String uri = session.modules.toURI(file);
        if (uri == null)
            return null;

        var elementHandler = monitor.getTestForElement(uri, element);
        return elementHandler != null ? elementHandler.test : null;
    }

    @Nullable
    protected PsiElement getPsiElementForPath(Path path) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
        if (file == null)
            return null;

        // PSI lookups run inside a read action. A path that is a folder has no PSI file, so the
        // directory lookup covers test folders.
        PsiElement element = ReadAction.compute(() -> PsiManager.getInstance(session.project).findFile(file));
        if (element == null)
            element = ReadAction.compute(() -> PsiManager.getInstance(session.project).findDirectory(file));
        return element;
    }

    @Nullable
    protected String getUri(Path path, Session session) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
        if (file == null)
            return null;

        return session.modules.toURI(file);
    }

    @Nullable
    protected String getElementName(PsiElement element) {
        // The identifying element's text is preferred, then the plain name; null is returned if
        // neither applies.
        if (element instanceof PsiNameIdentifierOwner) {
            PsiElement idElement = ((PsiNameIdentifierOwner)element).getIdentifyingElement();
            if (idElement != null)
                return idElement.getText();
        }

        if (element instanceof PsiNamedElement) {
            return ((PsiNamedElement)element).getName();
        }

        return null;
    }

    protected boolean isTestElement(PsiElement element) {
        var kind = KindFactory.getSymbolKind(element);
        // Only methods, classes and functions qualify, and only when the platform's test finder
        // also marks them as tests.
        return (kind == SymbolKind.Method || kind == SymbolKind.Class || kind == SymbolKind.Function) &&
                TestFinderHelper.isTest(element);
    }

    /**
     * Both this method and getTestMethods filter only the direct children of the given element, so
     * any deeper nesting has to be walked by the caller.
     */
    protected List<PsiElement> getTestClasses(PsiElement parentElement) {
        return Arrays.stream(parentElement.getChildren()).filter(this::isTestElement).collect(Collectors.toList());
    }

    protected List<PsiElement> getTestMethods(PsiElement classElement) {
        return Arrays.stream(classElement.getChildren()).filter(this::isTestElement).collect(Collectors.toList());
    }

    @Nullable
    protected PsiElement findMethod(String name, PsiElement classElement) {
        // Returns the first direct child that is a test element with exactly the given name, or
        // null.
        return Arrays.stream(classElement.getChildren())
                .filter(function -> isTestElement(function) && Objects.equals(getElementName(function), name))
                .findFirst().orElse(null);
    }
}
