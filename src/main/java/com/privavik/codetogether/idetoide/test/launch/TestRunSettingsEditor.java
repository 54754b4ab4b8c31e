/*
 * Swing settings editor that lets the user pick one test from the active session's test tree for a
 * test run configuration. The constructor builds a label-and-button panel, and the Select button
 * opens a list dialog of every test, keyed by a display label of the name plus its ancestor path.
 * A pick is held in selectedTest until applyEditorTo writes it as the configuration's only test.
 * resetEditorFrom must run first, since it supplies the project that the dialog needs.
 */
package com.privavik.codetogether.idetoide.test.launch;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.TestBase;
import com.privavik.codetogether.idetoide.test.TestElement;
import com.privavik.codetogether.idetoide.test.TestRoot;
import com.google.gson.internal.LinkedTreeMap;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SelectFromListDialog;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user-interface for the test run configuration.
 *
 */
public class TestRunSettingsEditor extends SettingsEditor<TestRunConfiguration> {

  /**
   * Sentinel label text, also compared in openTestSelectionDialog to decide whether there is a
   * current choice to preselect.
   */
  private static final String NO_TEST_SPECIFIED = "<No Test Specified>";
  private final JPanel myPanel = new JPanel();
  private final JLabel selectedTestLabel;
  /**
   * Set only by resetEditorFrom; while null the Select button does nothing.
   */
  private Project project;
  /**
   * Only the dialog sets this, so applyEditorTo leaves the configuration's tests untouched unless
   * the user picked a test in this editor.
   */
  private Test selectedTest;

  public TestRunSettingsEditor() {
    myPanel.setBorder(BorderFactory.createEmptyBorder(0,0,50,0));
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout layout = new GridBagLayout();

    myPanel.setLayout(layout);
    c.gridwidth = 1;  // One cell wide
    c.insets.bottom = 0;
    c.insets = JBUI.insetsTop(10);
    c.fill = GridBagConstraints.HORIZONTAL;

    JLabel descriptionLabel = new JLabel();
    descriptionLabel.setText("Choose the test to be run remotely on the CodeTogether host:");
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 5;   //x-span (how many columns this widget uses)
    myPanel.add(descriptionLabel, c);

    selectedTestLabel = new JLabel();
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 4;
    // A weight of 4.0 against the button's 1.0 gives the label most of the spare horizontal space.
    c.weightx = 4.0;
    myPanel.add(selectedTestLabel, c);
    selectedTestLabel.setText(NO_TEST_SPECIFIED);

    JButton button = new JButton("Select");
    c.gridx = 5;
    c.gridy = 1;
    c.gridwidth= 1;
    c.weightx = 1.0;
    myPanel.add(button, c);

    button.addActionListener(event -> openTestSelectionDialog());
  }

  private void openTestSelectionDialog() {
    if (project == null) return;

    Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);

    if (session.isPresent()) {
      Map<String, TestElement> tests = getElements(session.get().testManager.getRoot());

      // The dialog lists the map's label keys; the chosen string is mapped back to its element
      // through the same map.
      SelectFromListDialog dialog = new SelectFromListDialog(project, tests.keySet().toArray(new String[0]), Object::toString, "Test Selection", ListSelectionModel.SINGLE_SELECTION);

      // Preselect the test currently shown, so reopening the dialog starts at the existing choice.
      if (!NO_TEST_SPECIFIED.equals(selectedTestLabel.getText())) {
        dialog.setSelection(selectedTestLabel.getText());
      }
      if (dialog.showAndGet()) {
        Object[] selection = dialog.getSelection();
        // Cancel leaves everything as it was; OK with nothing selected clears the choice without
        // firing a state change.
        if (selection != null && selection.length == 1) {
          TestElement singleElement = tests.get(selection[0].toString());
          selectedTest = singleElement.getDefinition();
          selectedTestLabel.setText(getText(singleElement));
          fireEditorStateChanged();
        } else {
          selectedTest = null;
          selectedTestLabel.setText(NO_TEST_SPECIFIED);
        }
      }
    }
  }

  @Override
  protected void resetEditorFrom(TestRunConfiguration demoRunConfiguration) {
    project = demoRunConfiguration.getProject();
    // A configuration can hold several tests (as the producer may set), but only the first one's
    // label is shown here.
    @Nullable Test[] tests = demoRunConfiguration.getTests();
    if (tests != null && tests.length > 0 && tests[0] != null) {
      Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
      if (session.isPresent()) {
        TestElement testElement = session.get().testManager.getRoot().getTestByID(tests[0].id);
        if (testElement != null) {
          selectedTestLabel.setText(getText(testElement));
        }
      }
    }
  }

  @Override
  protected void applyEditorTo(@NotNull TestRunConfiguration demoRunConfiguration) {
    if (selectedTest != null) {
      demoRunConfiguration.setTests(new Test[]{selectedTest});
    }
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myPanel;
  }

  private Map<String, TestElement> getElements(TestRoot root) {
    // Gson's LinkedTreeMap keeps insertion order, so the dialog lists tests in depth-first tree
    // order, each parent before its children; a duplicate label keeps the later element.
    Map<String, TestElement> all = new LinkedTreeMap<String,TestElement>();
    List<TestElement> children = root.getChildren();
    for(TestElement child : children) {
      addAll(all, child);
    }
    return all;
  }

  /**
   * Pre-order recursion: the element is added before its descendants.
   */
  private void addAll(Map<String, TestElement> all, TestElement test) {
    String label = getText(test);
    all.put(label, test);
    if (test.hasChildren()) {
      List<TestElement> children = test.getChildren();
      for (TestElement child : children) {
        addAll(all, child);
      }
    }
  }

  /**
   * Builds "name - ancestors" with ancestors root-first, joined by '/'; e.g. test "adds" under
   * "Math" under "Suite" gives "adds - Suite/Math". Inserting at index 0 reverses the upward walk,
   * which stops at the first parent that is not a TestElement, so top-level tests keep their bare
   * name.
   */
  private String getText(TestElement testElement) {
    String label = testElement.getTestName();
    if (testElement.getParent() instanceof TestElement) {
      StringBuffer parents = new StringBuffer();
      TestBase parent = testElement.getParent();
      while (parent instanceof TestElement) {
        if (parents.length() > 0) {
          parents.insert(0, '/');
        }
        parents.insert(0, parent.getTestName());
        parent = parent.getParent();
      }
      label = MessageFormat.format("{0} - {1}", label, parents);
    }
    return label;
  }
}
