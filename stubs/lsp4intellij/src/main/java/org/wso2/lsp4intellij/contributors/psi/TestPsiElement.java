// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.contributors.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.privavik.codetogether.idetoide.test.TestElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * An element for the tests defined on one line of a file. Its range comes from the supplier (it follows edits), its
 * siblings are the elements of the neighbouring test lines, and its status combines those of its tests.
 */
public class TestPsiElement extends LSPPsiElement {

    private final List<TestElement> tests = new CopyOnWriteArrayList<>();
    private final Supplier<TextRange> range;
    private PsiElement nextSibling;
    private PsiElement prevSibling;
    private volatile TestElement.Status status;

    public TestPsiElement(TestElement test, PsiFile file, Project project, Supplier<TextRange> range) {
        super(test.getTestName(), project, -1, -1, file);
        this.range = range;
        this.tests.add(test);
    }

    public void addTest(TestElement test) {
        tests.add(test);
        status = null;
    }

    public List<TestElement> getTests() {
        return new ArrayList<>(tests);
    }

    /**
     * The combined status of the tests, kept until {@link #invalidateStatus()}: RUNNING if any runs, else ENQUEUED if
     * any is queued, else FAILED if any failed, else PASSED if any passed, else NOT_RUN.
     */
    public TestElement.Status getStatus() {
        TestElement.Status current = status;
        if (current == null) {
            current = TestElement.Status.NOT_RUN;
            for (TestElement test : tests) {
                TestElement.Status next = test.getStatus();
                if (rank(next) > rank(current)) {
                    current = next;
                }
            }
            status = current;
        }
        return current;
    }

    /** Forgets the combined status, so that the next getStatus reads the tests again. */
    public void invalidateStatus() {
        status = null;
    }

    private static int rank(TestElement.Status status) {
        switch (status) {
        case RUNNING:
            return 4;
        case ENQUEUED:
            return 3;
        case FAILED:
            return 2;
        case PASSED:
            return 1;
        default:
            return 0;
        }
    }

    public void setNextSibling(PsiElement nextSibling) {
        this.nextSibling = nextSibling;
    }

    public void setPrevSibling(PsiElement prevSibling) {
        this.prevSibling = prevSibling;
    }

    @Override
    public PsiElement getNextSibling() {
        return nextSibling;
    }

    @Override
    public PsiElement getPrevSibling() {
        return prevSibling;
    }

    @Override
    public TextRange getTextRange() {
        return range.get();
    }

    @Override
    public int getStartOffsetInParent() {
        return getTextRange().getStartOffset();
    }

    @Override
    public int getTextLength() {
        return getTextRange().getLength();
    }

    @Override
    public int getTextOffset() {
        return getTextRange().getStartOffset();
    }
}
