/*
 * Builds a dialog that asks the user either to join a team with a team code or to create one by
 * name, plus a display name when AuthenticationService returns none. Each text field gets a
 * TextValidator that, on every edit, writes the trimmed text or null into fieldValues and an error
 * or null into validationInfos. validateDialog then reads those maps for the field chosen by the
 * radio buttons, and for the name field when it exists, to show errors and enable OK. Callers read
 * the outcome afterwards through getSelectedRadio and getValue.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.TeamCodeService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoinCreateTeamDialog extends AsyncDialogWrapper {
    public static final int TEXT_WIDTH = 480;
    /**
     * Created only when no user name is known; while it stays null, validateDialog does not
     * require a user name.
     */
    private JTextField yourNameText;

    public enum FieldType {
        teamName,
        teamCode,
        userName
    }

    /**
     * Trimmed, accepted text per field, or null after a failed check; a key never written also
     * reads as null, so untouched fields count as invalid.
     */
    private Map<FieldType, String> fieldValues = new HashMap<>();
    /**
     * Latest error per field, set back to null once the field passes.
     */
    private Map<FieldType, ValidationInfo> validationInfos = new HashMap<>();

    private JTextField teamCodeTextField;
    private JTextField teamNameField;
    private String userName;
    /**
     * Which field the join/create choice requires: teamCode for joining, teamName for creating.
     */
    private FieldType selectedRadio;

    public JoinCreateTeamDialog() {
        super(true);
        // Must be set before createCenterPanel runs, since it checks this to decide whether to add
        // the name controls.
        userName = AuthenticationService.getInstance().getUserName(null);
        init();
        setTitle("CodeTogether Team");
        // Nothing has been typed yet, so neither choice is valid at first.
        setOKActionEnabled(false);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Rows 0 and 1 hold the logo and text, rows 2 to 5 the join and create choices with their
        // fields, and rows 6 and 7 the optional name prompt; the helpers share gbc and set gridy
        // explicitly.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setMaximumSize(new Dimension(200, 300));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        createDescriptionSection(mainPanel, gbc);
        createFieldControls(mainPanel, gbc);
        if (userName == null) {
            createNameSetupControl(mainPanel, gbc);
        }
        return mainPanel;
    }

    private void createNameSetupControl(JPanel panel, GridBagConstraints gbc) {

        gbc.insets.top = 0;
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;

        JTextPane descriptionText = new JTextPane();
        descriptionText.setBackground(panel.getBackground());
        panel.add(descriptionText, gbc);
        StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
        builder.addText("It looks like you haven't given your name yet.  How " +
                "would you like to be known?  This can be changed at any time via Preferences.");
        builder.applyNow();
        UIUtils.setPreferredSize(descriptionText, TEXT_WIDTH);

        Label codeLabel = new Label();
        codeLabel.setText("Your Name:");
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 7;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(codeLabel, gbc);

        yourNameText = new JTextField();
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = 7;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(yourNameText, gbc);

        // Once this runs, yourNameText is non-null, so validateDialog starts requiring a user
        // name.
        setupText(yourNameText, FieldType.userName);

    }

    private void createDescriptionSection(JPanel panel, GridBagConstraints gbc) {
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;

        BufferedImage logoImage = null;
        // A read failure is logged and the logo is left out; the rest of the panel is built either
        // way.
        try {
            logoImage = ImageIO.read(getClass().getClassLoader().getResourceAsStream("icons/codetogether-logo.png"));
        } catch (IOException e) {
            CodeTogetherCore.log(e);
        }
        if (logoImage != null) {
            JLabel iconLLabel = new JLabel(new ImageIcon(logoImage));
            panel.add(iconLLabel, gbc);
        }
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets.top = 10;
        JTextPane descriptionText = new JTextPane();
        descriptionText.setBackground(panel.getBackground());
        StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
        String text = "Get the most of CodeTogether by joining a Team, " +
                "from quickly joining sessions with others to finding a pairing parter. " +
                "Create or join a team now using Team Codes.";
        builder.addText(text);
        builder.applyNow();
        UIUtils.setPreferredSize(descriptionText, TEXT_WIDTH);
        panel.add(descriptionText, gbc);
    }

    private void createFieldControls(JPanel panel, GridBagConstraints gbc) {
        JRadioButton joinRadio = new JRadioButton();
        JRadioButton createRadio = new JRadioButton();
        ButtonGroup authorizeGroup = new ButtonGroup();
        authorizeGroup.add(joinRadio);
        authorizeGroup.add(createRadio);
        // Join is the default, matching selectedRadio = teamCode below and the team name field
        // starting disabled.
        joinRadio.setSelected(true);
        createRadio.setSelected(false);
        selectedRadio = FieldType.teamCode;
        gbc.insets.top = 0;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(joinRadio, gbc);

        Label codeLabel = new Label();
        codeLabel.setText("Team Code:");
        // From here on a fresh constraints object is used, so later changes do not reach the
        // caller's gbc; createNameSetupControl resets every field it relies on.
        gbc = new GridBagConstraints();
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(codeLabel, gbc);

        teamCodeTextField = new JTextField();
        teamCodeTextField.setToolTipText("xxxxxxxxxx:team");
        setupText(teamCodeTextField, FieldType.teamCode);
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(teamCodeTextField, gbc);

        gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(createRadio, gbc);

        Label teamNameLabel = new Label();
        teamNameLabel.setText("Team Name:");
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(teamNameLabel, gbc);

        teamNameField = new JTextField();
        // Disabled until the create radio is chosen; setupRadio swaps which of the two fields is
        // enabled.
        teamNameField.setEnabled(false);
        setupText(teamNameField, FieldType.teamName);
        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(teamNameField, gbc);

        setupRadio(joinRadio,
                "Join an existing team", FieldType.teamCode, teamCodeTextField, teamNameField, createRadio);
        setupRadio(createRadio,
                "Create a new team and get an invite code", FieldType.teamName, teamNameField, teamCodeTextField, joinRadio);
    }

    /**
     * Selecting the radio enables its own field, disables the other, clears the other radios and
     * revalidates against the new required field. The text already in the newly enabled field is
     * not rechecked, so its last stored value is what counts.
     */
    private void setupRadio(JRadioButton radio, String text, FieldType fieldType, Component toEnable, Component toDisable, JRadioButton... others) {
        radio.setText(text);
        radio.addActionListener(e -> {
            if (radio.isSelected()) {
                toEnable.setEnabled(true);
                toDisable.setEnabled(false);
                for (JRadioButton next : others) {
                    next.setSelected(false);
                }
                selectedRadio = fieldType;
                validateDialog();
            }
        });
    }

    /**
     * Returns the trimmed text last accepted for the field, or null if it never passed or its
     * latest edit failed.
     */
    public String getValue(FieldType fieldType) {
        return fieldValues.get(fieldType);
    }

    public FieldType getSelectedRadio() {
        return selectedRadio;
    }

    /**
     * OK is turned off first, then the validator refreshes this field's entries in both maps, and
     * only then does validateDialog recompute, so it always sees the current edit.
     */
    private void setupText(JTextField text, FieldType fieldType) {
        TextValidator validator = new TextValidator(text, fieldType);
        text.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                setOKActionEnabled(false);
                validator.validateText();
                validateDialog();
            }
        });
    }

    /**
     * Stops at the first failing requirement, the selected team field and then the user name, and
     * shows only that field's error. An untouched field has no ValidationInfo, so no error is
     * shown, yet OK stays off. For example, with join selected, a valid code and an empty name
     * field, the name's "Empty text" error is shown and OK stays disabled.
     */
    private void validateDialog() {
        List<ValidationInfo> infos = new ArrayList<>();
        if (FieldType.teamCode == selectedRadio) {
            if (fieldValues.get(FieldType.teamCode) == null) {
                ValidationInfo info = validationInfos.get(FieldType.teamCode);
                if (info != null) {
                    infos.add(info);
                }
                setErrorInfoAll(infos);
                setOKActionEnabled(false);
                return;
            }
        } else if (FieldType.teamName == selectedRadio) {
            if (fieldValues.get(FieldType.teamName) == null) {
                ValidationInfo info = validationInfos.get(FieldType.teamName);
                if (info != null) {
                    infos.add(info);
                }
                setErrorInfoAll(infos);
                setOKActionEnabled(false);
                return;
            }
        }

        // Skipped when the user name was already known, because yourNameText was then never
        // created.
        if (yourNameText != null && fieldValues.get(FieldType.userName) == null) {
            ValidationInfo info = validationInfos.get(FieldType.userName);
            if (info != null) {
                infos.add(info);
            }
            setErrorInfoAll(infos);
            setOKActionEnabled(false);
            return;
        }

        // Every required field has a value, so passing the empty list clears any earlier errors.
        setErrorInfoAll(infos);
        setOKActionEnabled(true);
    }

    /**
     * Checks one field and records the outcome in the enclosing dialog's shared maps.
     */
    private class TextValidator {
        JTextField control;
        private FieldType fieldType;

        public TextValidator(JTextField control, FieldType validatorType) {
            this.control = control;
            this.fieldType = validatorType;
        }

        public void validateText() {
            // Edits on a field that is not yet displayable are ignored, leaving its map entries
            // unchanged.
            if (control == null || !control.isDisplayable())
                return;

            // Trimmed, so "  ab  " is stored as "ab" and whitespace-only input counts as empty.
            String text = control.getText().trim();
            if (text.isEmpty() || text.length() == 0) {
                validationError("Empty text");
                return;
            }

            // Names need at least two characters after trimming: "a" fails, "ab" passes.
            if (fieldType == FieldType.teamName || fieldType == FieldType.userName) {
                if (text.length() < 2) {
                    validationError("Name is too short");
                    return;
                }
            }

            if (fieldType == FieldType.teamCode) {
                // A team code is accepted only when TeamCodeService.decode returns non-null; its
                // length is not checked here.
                TeamCodeService.TeamCode decode = TeamCodeService.decode(text);
                if (decode == null) {
                    validationError("Invalid Team Code");
                    return;
                }
            }

            fieldValues.put(fieldType, text);
            validationInfos.put(fieldType, null);
        }

        /**
         * Ties the message to the control so the error can be shown at that field, and clears the
         * stored value so the field counts as invalid.
         */
        private void validationError(String errorMessage) {
            validationInfos.put(fieldType,
                    new ValidationInfo(errorMessage, control));
            fieldValues.put(fieldType, null);
        }
    }

}
