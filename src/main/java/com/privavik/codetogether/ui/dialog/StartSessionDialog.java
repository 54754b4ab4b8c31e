/*
 * Builds the modal dialog a host fills in before starting a session, and turns the confirmed
 * choices into a SessionPermissions object. requestPermissions shows the dialog, and construction
 * calls createCenterPanel, which adds each section in a fixed order to one GridBagLayout using one
 * shared, mutable GridBagConstraints. Each section reads its saved preference to preselect its
 * controls, then attaches listeners that keep the mode fields in step with later clicks. The
 * cursor section must be built before the edit section, because the edit defaults depend on the
 * drive mode and the driver listener later toggles the edit buttons. On Start, the chosen modes
 * are written back as preferences, which become the defaults the next time the dialog opens.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.alerts.license.CodeTogetherLicenseService;
import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.SessionPermissions.AuthorizeMode;
import com.privavik.codetogether.ui.SessionPermissions.DriveMode;
import com.privavik.codetogether.ui.SessionPermissions.EditMode;
import com.privavik.codetogether.ui.SessionPermissions.RunMode;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

public class StartSessionDialog extends DialogWrapper {
    
    /**
     * Preference values that requestPermissions writes and the section builders read back. The
     * drive mode reuses "all" for dynamic driving, and a stored "team" is also read as dynamic.
     */
    private static final String VALUE_ALL = "all";
    private static final String VALUE_TEAM = "team";
    private static final String VALUE_HOST = "host";
    private static final String VALUE_PROMPT = "prompt";
    private static final String VALUE_AUTO = "auto";
    private static final String VALUE_EXPLICIT = "explicit";

    /**
     * Preference keys, one per dialog choice. Each is written after Start and read as the default
     * the next time the dialog opens.
     */
    private final static String PREF_EDIT_MODE = "codetogether.permissions.default.edit";
    private final static String PREF_DRIVE_MODE = "codetogether.permissions.default.drive";
    private final static String PREF_RUN_MODE = "codetogether.permissions.default.run";
    private final static String PREF_AUTHORIZE_MODE = "codetogether.permissions.default.auth";
    private final static String PREF_TEAMONLY_MODE = "codetogether.permissions.team.only";
    private final static String PREF_CURSOR_MODE = "codetogether.permissions.default.cursor";
    /**
     * True when a team container exists and its manager reports being enabled, connected and
     * having teams. It decides whether team-member radio buttons exist and whether headers span
     * three grid columns instead of two.
     */
    private final boolean teams;
    // - edit options
    private EditMode editMode = EditMode.ALL_PARTICIPANTS;
    /**
     * Remembers the last edit choice the user clicked, so that leaving host-only cursors can
     * restore Everyone or team members. Switching to host-only changes editMode but leaves this
     * field alone.
     */
    private EditMode lastEditMode = EditMode.ALL_PARTICIPANTS;

    // - drive options
    private DriveMode driveMode = DriveMode.SMART_MODE;
    // - authorize options
    private AuthorizeMode authorizeMode = AuthorizeMode.AUTHORIZE_PROMPT;

    private JRadioButton authorizeAuto;
    private JRadioButton authorizePrompt;
    private JRadioButton editHost;
    private JRadioButton editTeam;
    private JRadioButton editAnyone;
    private JCheckBox teamOnly;
    /**
     * Mirrors the restrict checkbox. It stays false when the restrict section is not built, and
     * false is then what gets stored.
     */
    private boolean teamOnlySession = false;
    private boolean onPremise = false;
    private TeamContainer teamContainer;

    private JRadioButton runAnyone;
    private JRadioButton runTeam;
    private JRadioButton runHost;
    private RunMode runMode;

    private JComboBox join;
    private JComboBox driver;
    /**
     * Join combo index saved when host-only cursors override the join choice, or -1 when nothing
     * is saved. For example, a saved 2 is put back and turned into a cursor mode when the user
     * picks the dynamic or explicit driver again.
     */
    private int joinWas = -1;
    /**
     * Join cursor behaviour. createDriveSection sets it, either to shared for host-only drive or
     * from the stored preference, and the join listener updates it afterwards.
     */
    private JoinCursorMode cursorMode;

    /**
     * Blocks until the dialog closes and returns null on Cancel. On Start it saves every mode as a
     * preference string, then builds the permissions from the fields the listeners kept current.
     */
    public static SessionPermissions requestPermissions(TeamContainer teamContainer, boolean onPremise) {
        StartSessionDialog dialog = new StartSessionDialog(teamContainer, onPremise);
        if (dialog.showAndGet()) {
            SettingsService.getInstance().storePrefToFile(PREF_AUTHORIZE_MODE,
                    dialog.authorizeMode == AuthorizeMode.AUTHORIZE_PROMPT ? VALUE_PROMPT : VALUE_AUTO);
            // Smart maps to all, explicit to explicit, and any other drive mode is stored as host.
            SettingsService.getInstance().storePrefToFile(PREF_DRIVE_MODE,
                    dialog.driveMode == DriveMode.SMART_MODE ? VALUE_ALL : dialog.driveMode == DriveMode.EXPLICIT_MODE ? VALUE_EXPLICIT : VALUE_HOST);
            // Edit and run modes share the all/team/host mapping, which the edit and run sections
            // compare against when choosing their defaults.
            SettingsService.getInstance().storePrefToFile(PREF_EDIT_MODE,
                     dialog.editMode == EditMode.ALL_PARTICIPANTS ? VALUE_ALL : dialog.editMode == EditMode.TEAM_ONLY ? VALUE_TEAM : VALUE_HOST);
            SettingsService.getInstance().storePrefToFile(PREF_RUN_MODE,
                    dialog.runMode == RunMode.ALL_PARTICIPANTS ? VALUE_ALL : dialog.runMode == RunMode.TEAM_ONLY ? VALUE_TEAM : VALUE_HOST);
            SettingsService.getInstance().storePrefToFile(PREF_TEAMONLY_MODE,
                    dialog.teamOnlySession ? "true" : "false");
            // The cursor mode is stored by enum name, which createDriveSection passes back to
            // JoinCursorMode.valueOf.
            SettingsService.getInstance().storePrefToFile(PREF_CURSOR_MODE,
                    dialog.cursorMode.name());
            return new SessionPermissions(dialog.editMode, dialog.driveMode, dialog.runMode, dialog.authorizeMode, dialog.teamOnlySession, dialog.cursorMode);
        }
        return null;    
    }
    
    protected StartSessionDialog(TeamContainer teamContainer, boolean onPremise) {
        // Creates a dialog that may act as a parent for other dialogs.
        super(true);
        this.onPremise = onPremise;
        this.teamContainer = teamContainer;
        // teams must be known before init, because init calls createCenterPanel and every section
        // reads this field for its layout and button set.
        teams = teamContainer != null && teamContainer.getManager().isEnabledConnectedAndHasTeams();
        init();
        setResizable(false);
        setOKButtonText("Start");
        setTitle("Start CodeTogether Session"); 
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Sections take fixed grid rows in this order: logo 0, description 1, approval 2–3,
        // cursors 4–5, editing 6–7, run 8–9, restriction 11–12. Each section resets gridx, gridy,
        // insets and gridwidth because all of them share this one constraints object.
        createDescriptionSection(panel, gbc);
        createAuthorizeSection(panel, gbc);
        createDriveSection(panel, gbc);
        createEditSection(panel, gbc);
        createRunSection(panel, gbc);
        // The restrict section uses rows 11 and 12, so the license notice moves down to row 14.
        // Without that section, row 12 is free and the notice takes it.
        if (!onPremise && teams) {
            createTeamsOnlySection(panel, gbc);
            createSassLicenseSection(14, panel, gbc);
        } else {
            createSassLicenseSection(12, panel, gbc);
        }
        return panel;
    }

    private void createDescriptionSection(JPanel panel, GridBagConstraints gbc) {
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Spans every column so the logo and text sit above the radio rows. Three columns are
        // needed only when team radio buttons exist.
        gbc.gridwidth = teams ? 3 : 2;
        gbc.weightx = 1.0;

        BufferedImage logoImage = null;
        // A failed read is logged, and the dialog opens without the logo instead of failing.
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
        gbc.gridy++;
        gbc.insets.top = 10;

        JTextPane descriptionText = new JTextPane();
        descriptionText.setBackground(panel.getBackground());

        // Each link runs its callback to open a documentation page in the system browser. applyNow
        // renders the built text into the pane.
        StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
        builder.addText("Start ");
        builder.addLink("hosting", () -> BrowserUtil.open("https://www.collab.example/DRsh/docs/getting-started/#hosting"));
        builder.addText(" then ");
        builder.addLink("invite", () -> BrowserUtil.open("https://www.collab.example/DRsh/docs/getting-started/#inviting"));
        builder.addText(" peers to code with you from their IDE or browser.\n" +
                "Source is ");
        builder.addLink("end-to-end", () -> BrowserUtil.open("https://www.collab.example/DRsh/download/security/"));
        builder.addText(" encrypted and stays on this system.");
        builder.applyNow();
        descriptionText.setMargin(JBUI.insets(0));
        
        panel.add(descriptionText, gbc);
    }

    private void createAuthorizeSection(JPanel panel, GridBagConstraints gbc) {
        // The header spans the full width at row 2, and the two radios go on row 3.
        gbc.gridwidth = teams ? 3 : 2;
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets.top = 10;
        
        JTextPane sectionText = new JTextPane();
        sectionText.setBackground(panel.getBackground());
        StyledTextBuilder builder = new StyledTextBuilder(sectionText);
        
        // This local shadows the teams field and is read from the manager again. It picks the
        // header wording and whether the radios get a nested panel.
        boolean teams = teamContainer.getManager().isEnabledConnectedAndHasTeams();
        if (teams) {
            builder.addBold("Approval");
            builder.addText(":");
            builder.addItalics(" Authorize non-team member participants as they join?");
        } else {
            builder.addBold("Approval");
            builder.addText(":");
            builder.addItalics(" Authorize participants as they join the session?");
        }
        builder.applyNow();
        sectionText.setMargin(JBUI.insets(0, 0, 3, 0));
        panel.add(sectionText, gbc);
        
        authorizePrompt = new JRadioButton();
        authorizeAuto = new JRadioButton();

        // Each radio, when clicked, deselects the other and records its matching authorize mode.
        setupRadio(authorizePrompt, "Authorize via prompt", () -> this.authorizeMode = AuthorizeMode.AUTHORIZE_PROMPT, authorizeAuto);
        setupRadio(authorizeAuto, "Accept automatically", () -> this.authorizeMode = AuthorizeMode.AUTHORIZE_AUTOMATIC, authorizePrompt);
        ButtonGroup authorizeGroup = new ButtonGroup();
        authorizeGroup.add(authorizePrompt);
        authorizeGroup.add(authorizeAuto);
        // A missing preference defaults to prompt. Any stored value other than prompt selects
        // automatic acceptance.
        if (VALUE_PROMPT.equals(SettingsService.getInstance().getPreference(PREF_AUTHORIZE_MODE, VALUE_PROMPT))) {
            authorizeAuto.setSelected(false);
            authorizePrompt.setSelected(true);
            this.authorizeMode = AuthorizeMode.AUTHORIZE_PROMPT;
        } else {
            authorizePrompt.setSelected(false);
            authorizeAuto.setSelected(true);
            this.authorizeMode = AuthorizeMode.AUTHORIZE_AUTOMATIC;
        }

        gbc.insets.top = 0;
        // With teams, the outer grid has three columns, so the two buttons go into a nested panel
        // on row 3 spanning all three. Inside it they restart at row 0, which keeps their widths
        // independent of the edit columns below. Since panel is a local variable, later sections
        // still add to the outer panel.
        if (teams) {
            JPanel parent = panel;
            panel = new JPanel(new GridBagLayout());
            gbc.gridwidth = 3;
            gbc.gridx = 0;
            gbc.gridy = 3;
            parent.add(panel, gbc);
            gbc.gridy = 0;
        } else {
            gbc.gridy = 3;
        }
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        panel.add(authorizePrompt, gbc);
        gbc.gridx = 1;
        panel.add(authorizeAuto, gbc);
    }

    private void createDriveSection(JPanel panel, GridBagConstraints gbc) {
        gbc.gridx = 0;
        // The header goes at row 4, followed at row 5 by a nested panel holding two
        // label-and-combo rows.
        gbc.gridy = 4;
        gbc.insets.top = 10;
        gbc.gridwidth = teams ? 3 : 2;

        JTextPane sectionText = new JTextPane();
        sectionText.setBackground(panel.getBackground());
        StyledTextBuilder builder = new StyledTextBuilder(sectionText);
        builder.addBold("Virtual Cursors");
        builder.addText(":");
        builder.addItalics(" How should cursors behave?");
        builder.applyNow();
        sectionText.setMargin(JBUI.insets(0, 0, 3, 0));
        panel.add(sectionText, gbc);

        JPanel cursorPanel = new JPanel(new GridBagLayout());
        gbc.insets.top = 0;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(cursorPanel, gbc);

        // A fresh constraints object is used inside the cursor panel. The reassignment is local,
        // so the caller's shared constraints keep the values set above for the next section.
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        JLabel label = new JLabel();
        label.setText("Cursor owner:");
        gbc.gridx = 0;

        gbc.weightx = 0.05;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        cursorPanel.add(label, gbc);

        // Combo indexes 0, 1 and 2 stand for smart, explicit and host-only drive modes, both in
        // the initial selection below and in the driver listener.
        driver = new ComboBox();
        driver.addItem("Dynamic driver based on activity (recommended)");
        driver.addItem("Explicitly assigned driver (strong-style pairing)");
        driver.addItem("Only host has a cursor (presentation mode)");
        driver.setEditable(false);
        driver.setSelectedIndex(0);
        gbc.gridx = 1;
        gbc.weightx = 0.95;
        gbc.insets.left = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cursorPanel.add(driver, gbc);

        label = new JLabel();
        label.setText("When joining:");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.05;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.left = 0;
        cursorPanel.add(label, gbc);

        // The join listener maps indexes 0, 1 and 2 to the ask, shared and personal cursor modes.
        join = new ComboBox();
        join.addItem("Guests decide cursor behavior (recommended)");
        join.addItem("Guests follow your cursor");
        join.addItem("Guests have their own cursor");
        join.setEditable(false);
        gbc.gridx = 1;
        gbc.weightx = 0.95;
        gbc.insets.left = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cursorPanel.add(join, gbc);

        // The stored drive value chooses the driver. All, team or a missing key mean dynamic, and
        // explicit means an assigned driver. Anything else means host-only, which also makes
        // guests follow the host's cursor and locks the join combo at index 1.
        if (!VALUE_ALL.equals(SettingsService.getInstance().getPreference(PREF_DRIVE_MODE, VALUE_ALL))
            && !VALUE_TEAM.equals(SettingsService.getInstance().getPreference(PREF_DRIVE_MODE, VALUE_ALL))) {
            if (VALUE_EXPLICIT.equals(SettingsService.getInstance().getPreference(PREF_DRIVE_MODE, VALUE_ALL))) {
                driver.setSelectedIndex(1);
                driveMode = DriveMode.EXPLICIT_MODE;
            } else {
                driveMode = DriveMode.HOST_ONLY;
                cursorMode = JoinCursorMode.JOIN_CURSOR_SHARED;
                join.setEnabled(false);
                join.setSelectedIndex(1);
                driver.setSelectedIndex(2);
            }
        } else {
            driver.setSelectedIndex(0);
            driveMode = DriveMode.SMART_MODE;
        }

        // Outside host-only, the join choice comes from the stored cursor name, defaulting to ask,
        // and the combo shows the matching index.
        if (driveMode != DriveMode.HOST_ONLY) {
            cursorMode = JoinCursorMode.valueOf(SettingsService.getInstance().getPreference(PREF_CURSOR_MODE, JoinCursorMode.JOIN_CURSOR_ASK.name()));
            switch (cursorMode) {
                case JOIN_CURSOR_ASK:
                    join.setSelectedIndex(0);
                    break;
                case JOIN_CURSOR_SHARED:
                    join.setSelectedIndex(1);
                    break;
                case JOIN_CURSOR_PERSONAL:
                    join.setSelectedIndex(2);
                    break;
            }
        }

        // Attached after the defaults are selected, so setting them above does not run this
        // listener. It refers to the edit radio buttons, which exist only after createEditSection.
        // It runs only on selection changes made once the whole panel is built.
        driver.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switch (driver.getSelectedIndex()) {
                    // Dynamic driving re-enables the join combo and edit radios and restores a
                    // join index saved by host-only. It reselects Everyone or team members if that
                    // was the last edit click; when the last click was Only you, that selection
                    // simply stays.
                    case 0:
                        driveMode = DriveMode.SMART_MODE;
                        join.setEnabled(true);
                        // A saved index means host-only overrode the join choice. setSelectedIndex
                        // also fires the join listener, and clearing the saved value prevents a
                        // second restore.
                        if (joinWas >= 0) {
                            join.setSelectedIndex(joinWas);
                            cursorMode = JoinCursorMode.fromNumeric(joinWas);
                            joinWas = -1;
                        }
                        editAnyone.setEnabled(true);
                        if (teams) {
                            editTeam.setEnabled(true);
                        }
                        editHost.setEnabled(true);
                        if (lastEditMode == EditMode.ALL_PARTICIPANTS) {
                            editMode = EditMode.ALL_PARTICIPANTS;
                            editAnyone.setSelected(true);
                            if (teams) {
                                editTeam.setSelected(false);
                            }
                            editHost.setSelected(false);                            
                        }
                        if (lastEditMode == EditMode.TEAM_ONLY) {
                            editMode = EditMode.TEAM_ONLY;
                            editAnyone.setSelected(false);
                            if (teams) {
                                editTeam.setSelected(true);
                            }
                            editHost.setSelected(false);                            
                        }
                        break;
                    // Explicit driver does the same re-enabling and restoring as the dynamic case;
                    // only the drive mode differs.
                    case 1:
                        driveMode = DriveMode.EXPLICIT_MODE;
                        join.setEnabled(true);
                        if (joinWas >= 0) {
                            join.setSelectedIndex(joinWas);
                            cursorMode = JoinCursorMode.fromNumeric(joinWas);
                            joinWas = -1;
                        }
                        editAnyone.setEnabled(true);
                        if (teams) {
                            editTeam.setEnabled(true);
                        }
                        editHost.setEnabled(true);
                        if (lastEditMode == EditMode.ALL_PARTICIPANTS) {
                            editMode = EditMode.ALL_PARTICIPANTS;
                            editAnyone.setSelected(true);
                            if (teams) {
                                editTeam.setSelected(false);
                            }
                            editHost.setSelected(false);                            
                        }
                        if (lastEditMode == EditMode.TEAM_ONLY) {
                            editMode = EditMode.TEAM_ONLY;
                            editAnyone.setSelected(false);
                            if (teams) {
                                editTeam.setSelected(true);
                            }
                            editHost.setSelected(false);                            
                        }
                        break;
                    // Host-only saves the current join index, makes guests follow the host's
                    // cursor and locks the join combo. It also forces editing to Only you and
                    // disables all edit radios. setSelected on the radios fires no action event,
                    // so lastEditMode keeps the user's earlier click for the restore above.
                    case 2:
                        driveMode = DriveMode.HOST_ONLY;
                        // Example: with Guests have their own cursor chosen, joinWas becomes 2
                        // while the combo shows index 1. Choosing the dynamic driver later puts
                        // index 2 back.
                        joinWas = join.getSelectedIndex();
                        cursorMode = JoinCursorMode.JOIN_CURSOR_SHARED;
                        join.setSelectedIndex(1);
                        join.setEnabled(false);
                        editAnyone.setEnabled(false);
                        if (teams) {
                            editTeam.setEnabled(false);
                        }
                        editHost.setEnabled(false);
                        if (editMode != EditMode.HOST_ONLY) {
                            editMode = EditMode.HOST_ONLY;
                            editAnyone.setSelected(false);
                            if (teams) {
                                editTeam.setSelected(false);
                            }
                            editHost.setSelected(true);
                        }
                        break;
                }
            }
        });
        // Keeps cursorMode in step with the join combo, including selections made by the driver
        // listener.
        join.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switch (join.getSelectedIndex()) {
                    case 0:
                        cursorMode = JoinCursorMode.JOIN_CURSOR_ASK;
                        break;
                    case 1:
                        cursorMode = JoinCursorMode.JOIN_CURSOR_SHARED;
                        break;
                    case 2:
                        cursorMode = JoinCursorMode.JOIN_CURSOR_PERSONAL;
                        break;
                }
            }
        });
    }

    private void createEditSection(JPanel panel, GridBagConstraints gbc) {
        gbc.gridx = 0;
        // The header goes at row 6 and the radios on row 7. A team-members button sits between the
        // other two only when teams is true.
        gbc.gridy = 6;
        gbc.insets.top = 10;
        gbc.gridwidth = teams ? 3 : 2;

        JTextPane sectionText = new JTextPane();
        sectionText.setBackground(panel.getBackground());

        StyledTextBuilder builder = new StyledTextBuilder(sectionText);
        builder.addBold("Editing");
        builder.addText(":");
        builder.addItalics(" Who can edit files you are sharing?");
        builder.applyNow();
        sectionText.setMargin(JBUI.insets(0, 0, 3, 0));
        panel.add(sectionText, gbc);

        editAnyone = new JRadioButton();
        if (teams) {
            editTeam = new JRadioButton();
        }
        editHost = new JRadioButton();

        // Clicking a radio sets both editMode and lastEditMode, which is how the driver listener
        // knows what to restore.
        setupRadio(editAnyone, teams ? "Everyone" : "Everyone can edit files", () -> this.editMode = lastEditMode = EditMode.ALL_PARTICIPANTS, editHost);
        if (teams) {
            setupRadio(editTeam, "You & team members", () -> this.editMode = lastEditMode = EditMode.TEAM_ONLY, editHost);
        }
        setupRadio(editHost, teams ? "Only you" : "Only you can edit files", () -> this.editMode = lastEditMode = EditMode.HOST_ONLY, editAnyone);

        ButtonGroup editGroup = new ButtonGroup();
        editGroup.add(editAnyone);
        if (teams) {
            editGroup.add(editTeam);
        }
        editGroup.add(editHost);
        // The team value counts only when teams exist and the drive is not host-only. For example,
        // a stored team value without teams, an unknown value, or host-only drive all select Only
        // you.
        String editModePref = SettingsService.getInstance().getPreference(PREF_EDIT_MODE, VALUE_ALL);
        if (driveMode != DriveMode.HOST_ONLY && VALUE_ALL.equals(editModePref)) {
            editHost.setSelected(false);
            if (teams) {
                editTeam.setSelected(false);
            }
            editAnyone.setSelected(true);
            this.editMode = EditMode.ALL_PARTICIPANTS;
        } else if (driveMode != DriveMode.HOST_ONLY && teams && VALUE_TEAM.equals(editModePref)) {
            editHost.setSelected(false);
            editTeam.setSelected(true);
            editAnyone.setSelected(false);
            this.editMode = EditMode.TEAM_ONLY;
        } else {
            editAnyone.setSelected(false);
            if (teams) {
                editTeam.setSelected(false);
            }
            editHost.setSelected(true);
            this.editMode = EditMode.HOST_ONLY;
        }
        // Seeds the restore value from the initial choice. When host-only drive forced Only you,
        // switching to another driver later keeps Only you.
        lastEditMode = this.editMode;
        // Host-only drive locks editing to the host, matching case 2 of the driver listener.
        if (driveMode == DriveMode.HOST_ONLY) {
            editAnyone.setEnabled(false);
            if (teams) {
                editTeam.setEnabled(false);
            }
            editHost.setEnabled(false);                
        }

        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 7;
        panel.add(editAnyone, gbc);
        if (teams) {
            gbc.gridx++;
            panel.add(editTeam, gbc);
        }
        gbc.gridx++;
        panel.add(editHost, gbc);
    }
    
    private void createRunSection(JPanel panel, GridBagConstraints gbc) {
        // The team-members run button appears when teams exist or the URL service reports a SaaS
        // deployment. teamsDisabled marks the SaaS case without teams, where that option is shown
        // but cannot be chosen.
        boolean showRunTeamsOption = teams || CodeTogetherURLService.isCodeTogetherSaaSDeployment();
        boolean teamsDisabled = !teams && CodeTogetherURLService.isCodeTogetherSaaSDeployment();
        gbc.gridx = 0;
        gbc.gridy = 8;
        gbc.insets.top = 10;
        gbc.gridwidth = teams ? 3 : 2;

        JTextPane sectionText = new JTextPane();
        sectionText.setBackground(panel.getBackground());

        StyledTextBuilder builder = new StyledTextBuilder(sectionText);
        builder.addBold("Run/Unit Test");
        builder.addText(":");
        builder.addItalics(" Who can run launches and unit tests?");
        // In that case the header gains a Teams link, opened in the browser asynchronously through
        // the UI helper.
        if (teamsDisabled) {
            builder.addText(" ");
            builder.addLink("Teams", () -> UIUtils.runInUIAsync(() -> BrowserUtil.browse("https://www.collab.example/DRsh/team/start")));
            builder.addText(" required");
        }
        builder.applyNow();
        sectionText.setMargin(JBUI.insets(0, 0, 3, 0));
        panel.add(sectionText, gbc);

        runAnyone = new JRadioButton();
        if (showRunTeamsOption) {
            runTeam = new JRadioButton();
        }
        runHost = new JRadioButton();

        setupRadio(runAnyone, showRunTeamsOption ? "Everyone" : "Everyone can trigger remotely", () -> this.runMode = RunMode.ALL_PARTICIPANTS, runHost);
        if (showRunTeamsOption) {
            setupRadio(runTeam, "You & team members", () -> this.runMode = RunMode.TEAM_ONLY, runHost);
        }
        setupRadio(runHost, showRunTeamsOption ? "Only you" : "Only you can run actions", () -> this.runMode = RunMode.HOST_ONLY, runAnyone);

        ButtonGroup runGroup = new ButtonGroup();
        runGroup.add(runAnyone);
        if (showRunTeamsOption) {
            runGroup.add(runTeam);
        }
        runGroup.add(runHost);
        String runModePref = SettingsService.getInstance().getPreference(PREF_RUN_MODE, VALUE_ALL);
        // On SaaS without teams the stored preference is ignored. Everyone is selected and the
        // other two buttons are disabled, so runMode stays all participants there.
        if (teamsDisabled) {
            runHost.setSelected(false);
            runTeam.setSelected(false);
            runAnyone.setSelected(true);
            this.runMode = RunMode.ALL_PARTICIPANTS;
            runHost.setEnabled(false);
            runTeam.setEnabled(false);
            runAnyone.setEnabled(true);
        } else if (VALUE_ALL.equals(runModePref)) {
            runHost.setSelected(false);
            if (showRunTeamsOption) {
                runTeam.setSelected(false);
            }
            runAnyone.setSelected(true);
            this.runMode = RunMode.ALL_PARTICIPANTS;
        } else if (showRunTeamsOption && VALUE_TEAM.equals(runModePref)) {
            runHost.setSelected(false);
            runTeam.setSelected(true);
            runAnyone.setSelected(false);
            this.runMode = RunMode.TEAM_ONLY;
        } else {
            runAnyone.setSelected(false);
            if (showRunTeamsOption) {
                runTeam.setSelected(false);
            }
            runHost.setSelected(true);
            this.runMode = RunMode.HOST_ONLY;
        }

        gbc.insets.top = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        // Without teams the outer grid has only two columns, so the three run buttons go into a
        // nested panel on row 9 spanning both. Inside it they restart at row 0.
        if (teamsDisabled) {
            JPanel parent = panel;
            panel = new JPanel(new GridBagLayout());
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy = 9;
            parent.add(panel, gbc);
            gbc.gridwidth = 1;
            gbc.gridy = 0;
        } else {
            gbc.gridy = 9;
        }
        panel.add(runAnyone, gbc);
        if (showRunTeamsOption) {
            gbc.gridx++;
            panel.add(runTeam, gbc);
        }
        gbc.gridx++;
        panel.add(runHost, gbc);
    }

    private void createTeamsOnlySection(JPanel panel, GridBagConstraints gbc) {
        gbc.gridx = 0;
        // Rows 11 and 12 hold this section, which createCenterPanel builds only when not
        // on-premise and teams exist.
        gbc.gridy = 11;
        gbc.insets.top = 10;
        gbc.gridwidth = teams ? 3 : 2;

        JTextPane sectionText = new JTextPane();
        sectionText.setBackground(panel.getBackground());

        StyledTextBuilder builder = new StyledTextBuilder(sectionText);
        
        builder.addBold("Limit Access");
        builder.addText(":");
        builder.addItalics(" Allow only team members to join?");
        builder.applyNow();
        sectionText.setMargin(JBUI.insets(0, 0, 3, 0));
        panel.add(sectionText, gbc);

        teamOnly = new JCheckBox();
        teamOnly.setText("Restrict session to team members");
        // Restricting the session to team members disables the approval radios, whose header asks
        // about non-team participants. The listener reads isSelected each time, so repeated change
        // events give the same result.
        teamOnly.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                teamOnlySession = teamOnly.isSelected();
                authorizeAuto.setEnabled(!teamOnlySession);
                authorizePrompt.setEnabled(!teamOnlySession);
            }
        });

        // Only a stored "true" checks the box. A missing key falls back to "all", which leaves it
        // unchecked.
        if ("true".equals(SettingsService.getInstance().getPreference(PREF_TEAMONLY_MODE, VALUE_ALL))) {
            teamOnly.setSelected(true);
            teamOnlySession = true;
            authorizeAuto.setEnabled(false);
            authorizePrompt.setEnabled(false);
        } else {
            teamOnly.setSelected(false);
            teamOnlySession = false;
        }

        gbc.insets.top = 0;
        gbc.insets.bottom = 20;
        gbc.gridwidth = teams ? 3 : 2;
        gbc.gridx = 0;
        gbc.gridy = 12;
        panel.add(teamOnly, gbc);
    }

    private void createSassLicenseSection(int y, JPanel panel, GridBagConstraints gbc) {
        // Adds the plan notice at row y only when the license service reports SaaS and the
        // project's license type is not Teams. The text itself comes from processSassLicenseType.
        if (CodeTogetherLicenseService.getInstance().isSass()
                && CodeTogetherLicenseService.getInstance().getSassLicenseType(teamContainer.getProject()) 
                        != CodeTogetherLicenseService.SassLicenseType.TEAMS) {
            gbc.insets.top = 8;
            gbc.gridwidth = teams ? 3 : 2;
            gbc.gridx = 0;
            gbc.gridy = y;

            JTextPane descriptionText = new JTextPane();
            descriptionText.setBackground(panel.getBackground());
            
            StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
            processSassLicenseType(builder, CodeTogetherLicenseService.getInstance().getSassLicenseType(teamContainer.getProject()));
            // When no text was added, the pane is still placed, but its 8-pixel top gap is
            // removed.
            if (builder.length() == 0) {
                gbc.insets.top = 0;
            }
            builder.applyNow();
            descriptionText.setMargin(JBUI.insets(0));
            panel.add(descriptionText, gbc);
        }
    }
    
    /**
     * Sets the label and registers an action listener. Only when a click leaves this radio
     * selected does it deselect the listed others and run the callback that records the mode.
     * Callers also put the radios in a ButtonGroup, which keeps one selection even among buttons
     * not listed here.
     */
    private void setupRadio(JRadioButton radio, String text, Runnable run, JRadioButton... others) {
        radio.setText(text);
        radio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (radio.isSelected()) {
                    for (JRadioButton next: others) {
                        next.setSelected(false);
                    }
                    run.run();
                }
            }            
        });
    }

    /**
     * A null builder does nothing. Only the anonymous and registered license types get the
     * time-limit notice; other types leave the builder empty.
     */
    private void processSassLicenseType(StyledTextBuilder description, CodeTogetherLicenseService.SassLicenseType licenseType) {
        if (description == null)
            return;

        if (licenseType == CodeTogetherLicenseService.SassLicenseType.TEAMS) {
            return;
        }

        switch (licenseType) {
        case ANONYMOUS:
        case REGISTERED:
            add60MinuteLimitDetails(description);
            break;
        }
    }

    private void add60MinuteLimitDetails(StyledTextBuilder description) {
        // Chooses the notice from the pro status. Active pro adds nothing, and expired pro adds a
        // renewal message whose link appears only when a renewal address is known. Any other
        // status falls through to the team check below.
        switch (AuthenticationService.getInstance().getProDetected()) {
        case Active:
            return;
        case Expired:
            description.addBold("Pro Expired: ");
            description.addText("Up to 60 minutes with 3 guests. ");
            String renewURL = AuthenticationService.getInstance().getProRenewal();
            if (renewURL != null) {
                description.addLink("Renew Pro", () -> {
                    try {
                        BrowserUtil.browse(renewURL);
                    } catch (Exception exc) {
                        CodeTogetherCore.log(exc);
                    }
                });
                description.addText(" now to remove limits.");
            }
            return;
        }

        String link = "https://www.collab.example/DRsh/buy-pro/";
        boolean freeTrial = true;
        // When online with at least one team and every team expired, the first expired team's
        // renewal address replaces the default link, and the message switches from free plan to
        // team expired. With any active team, or when offline, the free-plan message stays.
        if (teamContainer.getManager().isOnline() && !teamContainer.getManager().getMyTeamsIDs().isEmpty()) {
            List<String> activeTeams = teamContainer.getManager().getMyTeamsIDs().stream().filter(next -> !teamContainer.getManager().isTeamExpired(next)).collect(Collectors.toList());
            if (activeTeams.isEmpty()) {
                String expiredTeam = teamContainer.getManager().getMyTeamsIDs().stream().filter(next -> teamContainer.getManager().isTeamExpired(next)).findFirst().orElse(null);
                if (expiredTeam != null) {
                    link = teamContainer.getManager().getRenewURI(expiredTeam);
                    freeTrial = false;
                }
            }
        }

        // Final copy of link for use inside the lambda, since link may be reassigned above.
        String targetLink = link;

        if (freeTrial) {
            description.addBold("Free Plan: ");
        } else {
            description.addBold("Team Expired: ");
        }
        description.addText("Up to 60 minutes with 3 guests. ");
        if (freeTrial) {
            // In the free-plan case link was never changed, so this opens the same purchase page
            // that link holds.
            description.addLink("Get Pro", () -> {
                BrowserUtil.browse("https://www.collab.example/DRsh/buy-pro/");
            });
            description.addText(" to remove these limits.");
        } else {
            description.addLink("Renew Team ", () -> {
                try {
                    BrowserUtil.browse(targetLink);
                } catch (Exception exc) {
                    CodeTogetherCore.log(exc);
                }
            });
            description.addText("now to remove limits.");
        }
    }
}
