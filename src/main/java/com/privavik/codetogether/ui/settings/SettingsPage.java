/*
 * Builds the plugin's settings panel and saves its values. createComponent reads the stored
 * preferences into the *InitialValue fields and builds the description text, the name field, three
 * checkboxes and the private backend field. isModified compares each control with those snapshots,
 * and apply writes only the changed ones and updates the snapshots so the page reads as unmodified
 * afterwards. Preferences go through SettingsService, while the user name is read from and written
 * to AuthenticationService each time instead of being snapshotted. createComponent must run before
 * isModified or apply, because those read the controls it creates.
 */
package com.privavik.codetogether.ui.settings;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsPage implements SearchableConfigurable {

	private static final String CODETOGETHER_MAIN_PAGE = "https://www.pairing.example/TZFv/";

	/**
	 * Stored value as of building the page or the last apply; it is compared with the control to
	 * detect changes.
	 */
	private String backendUrlInitialValue;
	private JTextField backendUrlTextField;

	/**
	 * The boolean snapshots keep the stored strings "true" or "false" and are parsed with
	 * Boolean.valueOf only when compared.
	 */
	private String trustAllInitialValue;
	private JCheckBox trustAllCheckBox;

	private String showStatusLabelInitialValue;
	private JCheckBox showStatusLabelCheckbox;

	private JTextField usernameText;
	private String revealTerminalInitialValue;
	private JCheckBox revealTerminalCheckbox;

	@NotNull
	@Override
	public String getId() {
		return "codetogether.settings";
	}

	@Nls(capitalization = Nls.Capitalization.Title)
	@Override
	public String getDisplayName() {
		return "CodeTogether";
	}

	@Nullable
	@Override
	public JComponent createComponent() {
		// A missing or blank stored URL gives null, which leaves the field empty.
		backendUrlInitialValue = SettingsService.getInstance().getPreference("codetogether.backend.url", null);
		// These defaults set the checkbox states used when nothing is stored: trust-all off,
		// status label on and terminal reveal on.
		trustAllInitialValue = SettingsService.getInstance().getPreference("codetogether.trust.all.ssl", "false");
		showStatusLabelInitialValue = SettingsService.getInstance().getPreference("codetogether.show.status.label",
				"true");
		revealTerminalInitialValue = SettingsService.getInstance()
				.getPreference("codetogether.terminal.revealOnGuestActivity", "true");

		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());

		JPanel body = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// There is one column with a minimum width of 1 pixel; every row added below spans it with
		// gridwidth 2 and fills horizontally.
		layout.columnWidths = new int[] { 1 };
		body.setLayout(layout);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.insets.left = 0;
		c.insets.top = 0;
		c.insets.bottom = 5;
		c.ipadx = 0;
		c.ipady = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;

		JTextPane descriptionText = new JTextPane();
		descriptionText.setBackground(body.getBackground());
		body.add(descriptionText, c);
		StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
		builder.addText("With ");
		// MalformedURLException is a checked exception for the URL constructor, so it must be
		// caught here; it is ignored.
		builder.addLink("pairing.example", () -> {
			try {
				BrowserUtil.browse(new URL(CODETOGETHER_MAIN_PAGE));
			} catch (MalformedURLException ex) {
			}
		});
		builder.addText(
				" you can share a link to your peers and let them code with you, right with the source in this IDE.");
		builder.addLineBreak();
		builder.addText("No need for them to setup anything else!");
		builder.addParagraphBreak();
		builder.addText(
				"Simply have your peers join from their IDE or open the link in any modern web browser and you can");
		builder.addLineBreak();

		builder.addText("take turns coding. You always have context on what is being changed.");
		builder.addParagraphBreak();
		builder.addText("Start a coding session by clicking to ");
		builder.addBold("Start Hosting Session");
		builder.addText(" in the ");
		builder.addBold("CodeTogether View");
		builder.addText(" or when selecting a few lines of");
		builder.addLineBreak();
		builder.addText(
				"text in a source editor, pause for a moment and you'll be given the option of starting a session.");
		builder.addParagraphBreak();
		builder.addText("If you have remembered devices to connect immediately, you can ");
		// Clears the remembered devices immediately and confirms with a dialog, without waiting
		// for apply.
		builder.addLink("forget them", () -> {
			CodeTogetherCore.forgetRememberedDevices();
			JOptionPane.showMessageDialog(null,
					"Any devices previously remembered to join have been forgotten and will need to be authorized the next time joining this host.");
		});
		builder.addText(" at any time.");
		String val = SettingsService.getInstance().getPreference("codetogether.join.remember.cursor", null);
		// The link appears only when a cursor choice is stored; storing null removes that key, so
		// the next join asks again.
		if (val != null) {
			builder.addParagraphBreak();
			builder.addLink("Ask when joining", () -> {
				SettingsService.getInstance().storePrefToFile("codetogether.join.remember.cursor", null);
				JOptionPane.showMessageDialog(null,
						"You will now be asked again when joining sessions if you prefer a personal or shared cursor.");
			});
			builder.addText(" sessions to use a shared or personal cursor.");
		}
		builder.applyNow();
		descriptionText.setMargin(new Insets(0, 0, 0, 0));

		JPanel usernamePanel = new JPanel(new BorderLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		// Rows 1 and 2 are never filled, and GridBagLayout gives empty rows no height, so the jump
		// in gridy leaves no gap.
		c.gridy = 3;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		body.add(usernamePanel, c);

		JLabel usernameLabel = new JLabel();
		usernameLabel.setText("Your name: ");
		usernamePanel.add(usernameLabel, BorderLayout.WEST);

		usernameText = new JTextField();
		// Prefilled from AuthenticationService; the field stays empty when no name is set.
		String userName = AuthenticationService.getInstance().getUserName(null);
		if (userName != null) {
			usernameText.setText(userName);
		}
		usernamePanel.add(usernameText);

		showStatusLabelCheckbox = new JCheckBox("Show collaboration status in editor");
		if ("true".equals(showStatusLabelInitialValue)) {
			showStatusLabelCheckbox.setSelected(true);
		}
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;

		c.weightx = 1;
		c.insets.top = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		body.add(showStatusLabelCheckbox, c);

		revealTerminalCheckbox = new JCheckBox("Bring terminal to front when a guest types in it (host only)");
		if ("true".equals(revealTerminalInitialValue)) {
			revealTerminalCheckbox.setSelected(true);
		}
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;

		c.weightx = 1;
		c.insets.top = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		body.add(revealTerminalCheckbox, c);

		String message = "";
		String onPremisesUrl = CodeTogetherURLService.readOnPremisesURL();
		// When an on-premises URL is detected, the message names it as the value used if the
		// backend field stays empty.
		if (onPremisesUrl != null) {
			message = "An on-premises configuration has been automatically detected.\noverride the edge-server or locator URL in the field below.\nIf not specified, "
					+ onPremisesUrl + " will be used.";
		} else {
			message = "If your company uses an On-Premise deployment of CodeTogether,\noptionally configure the edge-server or locator URL in the field below.";
		}
		JTextArea messageLabel = createTextArea(message);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 2;
		c.insets.top = 10;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		body.add(messageLabel, c);

		JPanel backendPanel = new JPanel(new BorderLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 2;
		c.weighty = 1;
		c.insets.top = 5;
		c.insets.right = 3;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		body.add(backendPanel, c);

		JLabel label = new JLabel();
		label.setText("Private Backend: ");
		backendPanel.add(label, BorderLayout.WEST);

		backendUrlTextField = new JTextField();
		if (backendUrlInitialValue != null) {
			backendUrlTextField.setText(backendUrlInitialValue);
		}
		backendUrlTextField.setColumns(30);
		backendUrlTextField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				reset();
			}

		});
		backendPanel.add(backendUrlTextField);

		trustAllCheckBox = new JCheckBox("Trust all SSL certificates for On-Premises connections");
		if ("true".equals(trustAllInitialValue)) {
			trustAllCheckBox.setSelected(true);
		}
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 2;
		c.insets.top = 5;
		c.weightx = 1;
		// The last row takes most of the spare vertical space (weight 70 against 1 on the backend
		// row), which keeps the controls packed at the top.
		c.weighty = 70;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		body.add(trustAllCheckBox, c);

		content.add(body, BorderLayout.CENTER);
		return content;
	}

	private JTextArea createTextArea(String text) {
		// A read-only, unfocusable, word-wrapped text area styled with the Label colors, font and
		// border, so the multi-line message looks like a label.
		JTextArea textArea = new JTextArea(1, 20);
		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setBackground(UIManager.getColor("Label.background"));
		textArea.setFont(UIManager.getFont("Label.font"));
		textArea.setBorder(UIManager.getBorder("Label.border"));
		return textArea;
	}

	@Override
	public boolean isModified() {
		// Returns true as soon as any control differs from its baseline.
		if (userNameChanged()) {
			return true;
		}
		if (trustAllChanged()) {
			return true;
		}
		if (showStatusChanged()) {
			return true;
		}
		if (backendUrlChanged()) {
			return true;
		}
		if (revealTerminalChanged()) {
			return true;
		}
		return false;
	}

	private boolean backendUrlChanged() {
		String backendUrlValue = backendUrlTextField.getText().trim();
		if ((backendUrlInitialValue == null || backendUrlInitialValue.isEmpty()) && !backendUrlValue.isEmpty()) {
			return true;
		}
		if (!backendUrlValue.equals(backendUrlInitialValue == null ? "" : backendUrlInitialValue)) {
			return true;
		}
		return false;
	}

	private boolean userNameChanged() {
		String userNameValue = usernameText.getText().trim();
		// The baseline is fetched afresh from AuthenticationService rather than snapshotted, so it
		// reflects the name stored there right now.
		String userNameInitialValue = AuthenticationService.getInstance().getUserName(null);
		// ignore names shorter than 2 characters
		if (userNameValue.length() < 2) {
			// Clearing the field or typing "A" therefore leaves the stored name in place, and
			// apply skips it.
			return false;
		}
		if ((userNameInitialValue == null || userNameInitialValue.isEmpty()) && !userNameValue.isEmpty()) {
			return true;
		}
		// Names are compared case-sensitively after trimming, so "bob" against a stored "Bob"
		// counts as a change.
		if (!userNameValue.isEmpty() && !userNameValue.equals(userNameInitialValue)) {
			return true;
		}
		return false;
	}

	private boolean trustAllChanged() {
		boolean trustAllValue = trustAllCheckBox.isSelected();
		// Boolean.valueOf gives false for anything but a case-insensitive "true", including null.
		if (Boolean.valueOf(trustAllInitialValue).booleanValue() != trustAllValue) {
			return true;
		}
		return false;
	}

	private boolean showStatusChanged() {
		boolean showStatusValue = showStatusLabelCheckbox.isSelected();
		if (Boolean.valueOf(showStatusLabelInitialValue).booleanValue() != showStatusValue) {
			return true;
		}
		return false;
	}

	private boolean revealTerminalChanged() {
		boolean revealTerminalValue = revealTerminalCheckbox.isSelected();
		if (Boolean.valueOf(revealTerminalInitialValue).booleanValue() != revealTerminalValue) {
			return true;
		}
		return false;
	}

	@Override
	public void apply() throws ConfigurationException {
		// Each changed setting is written by its own storePrefToFile call, and each call rewrites
		// the file and notifies listeners with that key.
		if (backendUrlChanged()) {
			SettingsService.getInstance().storePrefToFile("codetogether.backend.url",
					backendUrlTextField.getText().trim());
			// Updating the snapshot after storing makes isModified report this field as unchanged
			// again.
			backendUrlInitialValue = backendUrlTextField.getText().trim();
		}

		if (trustAllChanged()) {
			boolean currentValue = trustAllCheckBox.isSelected();
			SettingsService.getInstance().storePrefToFile("codetogether.trust.all.ssl",
					currentValue ? "true" : "false");
			trustAllInitialValue = currentValue ? "true" : "false";
		}

		if (showStatusChanged()) {
			SettingsService.getInstance().storePrefToFile("codetogether.show.status.label",
					showStatusLabelCheckbox.isSelected() ? "true" : "false");
			showStatusLabelInitialValue = showStatusLabelCheckbox.isSelected() ? "true" : "false";
		}

		if (userNameChanged()) {
			// The user name is stored through AuthenticationService rather than SettingsService.
			AuthenticationService.getInstance().setUserName(usernameText.getText().trim());
		}

		if (revealTerminalChanged()) {
			boolean currentValue = revealTerminalCheckbox.isSelected();
			SettingsService.getInstance().storePrefToFile("codetogether.terminal.revealOnGuestActivity",
					currentValue ? "true" : "false");
			revealTerminalInitialValue = currentValue ? "true" : "false";
		}
	}
}
