package com.privavik.codetogether.idetoide.test.launch;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.TestElement;
import com.privavik.org.jetbrains.plugins.textmate.psi.TextMateFile;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.psi.LazyTestPsiElement;
import org.wso2.lsp4intellij.contributors.psi.TestPsiElement;

/**
 * Builds test run configurations from the element or caret under the cursor, choosing a single
 * test, a shared parent or the whole selection.
 */
public class TestRunProducer extends LazyRunConfigurationProducer<TestRunConfiguration> {

  private ConfigurationFactory configurationFactory;

  @Override
  protected boolean setupConfigurationFromContext(@NotNull TestRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context, @NotNull Ref<PsiElement> sourceElement) {
    List<Test> tests = getTestsFromContext(context);
    if (tests == null) return false;

    // sorts by id length so the test with the shortest id comes first
    tests.sort(Comparator.comparingInt(t -> t.id.length()));

    // The emptiness check must stay ahead of get(0) below; an empty list from the context yields
    // no configuration.
    if (tests.isEmpty()) return false;

    // use the first test's label as the name
    configuration.setName(tests.get(0).label);

    if (tests.size() > 1) {
      // if all others share the first test's parent, run that parent
      // if any other test is not a direct child of the first, run them all
      // otherwise run only the first

      String singleParent = tests.get(0).parentId;
      String first = tests.get(0).id;
      boolean sendAll = false;

      for (Test test : tests) {
        // Skips the first test itself; any duplicate of the first id is skipped too.
        if (test.id.equals(first)) continue;

        // Once any test has a different parent, singleParent stays null for the rest of the loop
        // and the parent run is skipped.
        if (singleParent != null && !singleParent.equals(test.parentId)) {
          singleParent = null;
        }
        // Only checked against the first test's id; a test with no parent is not a child of it.
        if (!first.equals(test.parentId)) {
          sendAll = true;
        }
      }

      // Running the shared parent needs a live session; without one the code falls through to the
      // sendAll choice below.
      if (singleParent != null) {
        ClSession session = ClSessionManager.getInstance().getFor(configuration.getProject()).orElse(null);
        if (session != null) {
          // The parent id is assumed to resolve in the session's test tree; a missing entry makes
          // the next line throw.
          TestElement parentTest = session.testManager.getRoot().getTestByID(singleParent);

          configuration.setName(parentTest.getTestName());
          configuration.setTests(new Test[]{parentTest.getDefinition()});
          return true;
        }
      }

      if (sendAll) {
        configuration.setTests(tests.toArray(new Test[0]));
      } else {
        configuration.setTests(new Test[]{tests.get(0)});
      }
    } else {
      configuration.setTests(tests.toArray(new Test[0]));
    }

    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull TestRunConfiguration configuration, @NotNull ConfigurationContext context) {
    Test[] testsFromConfig = configuration.getTests();
    // Matches only one-test configurations against a context that yields exactly one test;
    // anything else is treated as a different configuration.
    if (testsFromConfig.length == 1) {
      List<Test> tests = getTestsFromContext(context);
      if (tests != null && tests.size() == 1) {
        return Objects.equals(tests.get(0), testsFromConfig[0]);
      }
    }
    return false;
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    // Resolved once and cached; if the type extension is not found this returns null despite the
    // NotNull annotation, and lookup is retried on the next call.
    if (configurationFactory == null) {
      TestRunConfigurationType type = ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(TestRunConfigurationType.class);
      if (type != null) {
        configurationFactory = type.getConfigurationFactories()[0];
      }
    }
    return configurationFactory;
  }

  @Nullable
  private List<Test> getTestsFromContext(@NotNull ConfigurationContext context) {
    PsiElement psiElement = context.getPsiLocation();
    if (psiElement instanceof TestPsiElement) {
      return ((TestPsiElement)psiElement).getTests().stream().map(TestElement::getDefinition).collect(Collectors.toList());
    }
    if (psiElement instanceof LazyTestPsiElement) {
      return Collections.singletonList(((LazyTestPsiElement)psiElement).getTest());
    }

    // Plain files outside the two test element types are searched by caret or whole file only when
    // they are TextMate files.
    PsiFile psiFile = psiElement != null ? psiElement.getContainingFile() : null;
    if (psiFile instanceof TextMateFile) {
      // use the caret position when the data context has one
      @Nullable Caret caret = context.getDataContext().getData(CommonDataKeys.CARET);
      if (caret != null) {
        return findInEditor(caret, psiFile);
      }
      // otherwise take the entire file
      return findInFile(psiFile);
    }

    return null;
  }

  @Nullable
  private List<Test> findInFile(PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file instanceof SessionVirtualFile) {
      ClSession session = ClSessionManager.getInstance().getFor(file).orElse(null);
      if (session != null) {
        String uri = ((SessionVirtualFile)file).getUri();
        // find the top-most test in the file
        List<TestElement> testElements = session.testManager.getRoot().getTestsForURI(uri);
        TestElement rootForFile = findTopElement(testElements);
        if (rootForFile != null) {
          return Collections.singletonList(rootForFile.getDefinition());
        }
      }
    }
    return null;
  }

  @Nullable
  private List<Test> findInEditor(Caret caret, PsiFile psiFile) {
    // find which TestPsiElement the Caret is in, and return its list of Tests
    int caretOffset = caret.getOffset();
    for (PsiElement child = psiFile.getFirstChild(); child != null; child = child.getNextSibling()) {
      TextRange range = child.getTextRange();
      // Only direct children of the file are checked, so a test element nested deeper is not found
      // from the caret.
      if (range.contains(caretOffset) && child instanceof TestPsiElement) {
        return ((TestPsiElement)child).getTests().stream().map(TestElement::getDefinition).collect(Collectors.toList());
      }
    }
    return null;
  }

  /**
   * Among elements that have children, keeps the one with the shortest parentId; ties keep the
   * earliest in list order. Returns null when none have children.
   */
  private TestElement findTopElement(List<TestElement> testElements) {
    TestElement rootForFile = null;
    for (TestElement testElement : testElements) {
      if (testElement.hasChildren()) {
        if (rootForFile == null) {
          rootForFile = testElement;
        } else {
          // prefer the element with the shortest parentId
          if (rootForFile.getDefinition().parentId.length() > testElement.getDefinition().parentId.length()) {
            rootForFile = testElement;
          }
        }
      }
    }
    return rootForFile;
  }
}
