/*
 * A dialog that asks for a replacement name, pre-filling its text field with the old name and
 * relabelling the OK button "Refactor". Each edit to the field copies its text into newName and
 * reruns validateFields. validateFields takes its checks from validateUrl, shows any errors on the
 * dialog and enables OK only while those checks pass. Callers read the accepted name through
 * getNewName once the dialog has closed.
 */
package com.privavik.codetogether.idetoide.ui.dialog;

import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameDialog extends AsyncDialogWrapper {

    private String oldName;
    /**
     * Stays null until the field is first edited or Enter is pressed, and validateFields treats
     * null as invalid.
     */
    private String newName;

    private JTextField newNameField;

    public RenameDialog(String oldName) {
        super(false);

        this.oldName = oldName;
        // oldName must be assigned before init(), because init() builds the center panel, which
        // pre-fills the field from oldName.
        init();
        setTitle("Rename Refactor");
    }

    public String getNewName() {
        return newName;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        // The field exists only after createCenterPanel has run.
        if (newNameField == null) {
            return super.getPreferredFocusedComponent();
        }
        return newNameField;
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        c.gridwidth = 1;
        c.insets.bottom = 0;
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel newNameLabel = new JLabel("Enter a new name:");
        newNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        c.gridx = 0;
        c.gridy = 0;
        c.insets.left = 0;
        panel.add(newNameLabel, c);

        newNameField = new JTextField(30);
        c.gridx = 0;
        c.gridy = 1;
        if (oldName != null) {
            // The field's listeners are added after this call, so the pre-filled text does not set
            // newName or trigger validation.
            newNameField.setText(oldName);
        }
        // Enter in the field closes with OK only when validateFields accepts the current name.
        newNameField.addActionListener(e -> {
            newName = newNameField.getText();
            if (validateFields()) {
                close(OK_EXIT_CODE, true);
            }
        });
        panel.add(newNameField, c);

        // A document listener also sees pasted or programmatic edits, which key events alone would
        // miss.
        newNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                newName = newNameField.getText();
                validateFields();

            }

            public void removeUpdate(DocumentEvent e) {
                newName = newNameField.getText();
                validateFields();

            }

            public void changedUpdate(DocumentEvent e) {
                newName = newNameField.getText();
                validateFields();

            }
        });

        newNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                newName = newNameField.getText();
                validateFields();

            }
        });

        // newName is still null here, so validateFields returns false and OK starts disabled,
        // overriding the enable done inside it.
        getOKAction().setEnabled(validateFields());

        return panel;
    }

    @NotNull
    @Override
    protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
        // Only the first button whose action is an OkAction is relabelled; the other buttons keep
        // their labels.
        buttons.stream()
                .filter(button -> button.getAction() instanceof DialogWrapper.OkAction)
                .findFirst()
                .ifPresent(okButton -> okButton.setText("Refactor"));
        return super.createButtonsPanel(buttons);
    }

    private boolean validateFields() {
        List<ValidationInfo> infos = new ArrayList<>();

        boolean valid = true;
        // A null name adds no error message but still makes the result false.
        if (newName != null) {
            validateUrl().ifPresent(infos::add);
        } else {
            valid = false;
        }

        setErrorInfoAll(infos);
        // OK stays enabled with errors present only if every ValidationInfo sets okEnabled.
        getOKAction().setEnabled(infos.isEmpty() || infos.stream().allMatch(info -> info.okEnabled));

        return valid && infos.isEmpty();
    }

    private Optional<ValidationInfo> validateUrl() {
        // For example, "  " trims to empty and counts as missing, while an old name of "foo"
        // rejects "foo" but accepts "Foo", because equals is case-sensitive.
        if (newName == null || newName.trim().isEmpty()) {
            return Optional.of(new ValidationInfo("New name is required", newNameField));

        } else if (newName.equals(oldName)) {
            return Optional.of(new ValidationInfo("Name has has not changed", newNameField));

        } else {
            return Optional.empty();
        }
    }
}
