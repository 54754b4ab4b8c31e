/*
 * Shows a modal dialog that collects an invite URL and a display name and revalidates on every
 * edit. The constructor normalises the initial values, and init() then builds the panel through
 * createCenterPanel, which reads them. Each field copies its text into url or name from action,
 * document and key listeners and then calls validateFields. validateFields gathers messages from
 * validateUrl and validateName, shows them on the dialog, and enables OK only when they permit it.
 * After the dialog closes, callers read the values through getURL and getName, both trimmed.
 */
package com.privavik.codetogether.idetoide.ui.dialog;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.google.common.base.Strings;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

/**
 *
 * Modal dialog asking for the session URL and the user's name.
 *
 */

public class JoinSessionDialog extends DialogWrapper {

	private String url;
	private String name;
	private JTextField urlField;
	private JTextField nameField;

	public JoinSessionDialog(String initialURL, String initialName) {
		super(true); // can be parent
		// Null becomes empty, so url and name are non-null before init() builds the fields from
		// them.
		this.url = Strings.nullToEmpty(initialURL).trim();
		this.name = Strings.nullToEmpty(initialName).trim();
		// Must run after url and name are set, because createCenterPanel, called from init,
		// prefills the fields from them.
		init();
		setTitle("CodeTogether: Join Remote Session");
	}

	@Override
	@Nullable
	protected JComponent createCenterPanel() {
		JPanel panel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		// build the URL field
		c.gridwidth = 1;
		c.insets.bottom = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		JLabel urlLabel = new JLabel("Invite URL:");
		urlLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 0;
		c.insets.left = 0;
		panel.add(urlLabel, c);

		urlField = new JTextField(40);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 2;
		c.insets.left = 5;
		if (url != null) {
			urlField.setText(url);
		}
		// Enter in the field re-reads the text and revalidates, in addition to the document
		// listener below.
		urlField.addActionListener(e -> {
			url = urlField.getText();
			validateFields();
		});
		panel.add(urlField, c);

		// build the name
		JLabel nameLabel = new JLabel("Your Name:");
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.insets.left = 0;
		panel.add(nameLabel, c);

		nameField = new JTextField(40);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		c.insets.left = 5;
		if (name != null) {
			nameField.setText(name);
		}
		nameField.addActionListener(e -> {
			name = nameField.getText();
			validateFields();
		});
		panel.add(nameField, c);

		// add listeners
		urlField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				url = urlField.getText();
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				url = urlField.getText();
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				url = urlField.getText();
				validateFields();
			}
		});
		// Typed keys trigger the same refresh as the document listener, so url is re-read and
		// revalidated on both paths.
		urlField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				url = urlField.getText();
				validateFields();
			}
		});
		nameField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				name = nameField.getText();
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				name = nameField.getText();
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				name = nameField.getText();
				validateFields();
			}
		});
		nameField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				name = nameField.getText();
				validateFields();
			}
		});

		// Validates once at build time, so OK starts disabled when the prefilled URL or name is
		// empty or invalid.
		getOKAction().setEnabled( validateFields() );

		return panel;
	}

	public String getURL() {
		// Trimmed on read, so leading or trailing spaces kept in url never reach the caller.
		return url.trim();
	}

	public String getName() {
		return name.trim();
	}

	/**
	 * Returns true only if both values are non-null and produce no messages; the OK button state
	 * is set separately below.
	 */
	private boolean validateFields() {

		List<ValidationInfo> infos = new ArrayList<>();

		boolean valid = true;
		if (url != null) {
			validateUrl().ifPresent(infos::add);
		} else {
			 valid = false;
		}

		if (name != null) {
			validateName().ifPresent(infos::add);
		} else {
			valid = false;
		}

		// Replaces all previously shown messages, so a message disappears once its field becomes
		// valid.
		setErrorInfoAll( infos );
		// OK stays enabled only when there are no messages or every message is flagged okEnabled.
		getOKAction().setEnabled(
			infos.isEmpty() || infos.stream().allMatch((it) -> it.okEnabled) );

		return valid && infos.isEmpty();
	}

	private Optional<ValidationInfo> validateUrl() {
		// Blank input such as "   " counts as missing.
		if (url == null || url.trim().isEmpty()) {
			return Optional.of(new ValidationInfo("Session URL is required", urlField));
		}
		try {
			// Text without a known protocol, such as "example.com/s", throws MalformedURLException
			// and is reported as invalid.
			URL sessionUrl = new URL(url);
			ClSession session = ClSessionManager.getInstance().getFor(sessionUrl).orElse(null);
			// Rejects a URL only when its existing session has a project and a connected client
			// service; a known but disconnected session passes.
			if (session != null && session.project != null
					&& session.clientService != null && session.clientService.isConnected()) {
				return Optional.of(new ValidationInfo("Session with the same URL is already connected", urlField));
			}
		} catch (MalformedURLException exc) {
			return Optional.of(new ValidationInfo("Session URL is invalid", urlField));
		}
		return Optional.empty();
	}

	private Optional<ValidationInfo> validateName() {
		// A name made only of whitespace is rejected like an empty one.
		if (name == null || name.trim().isEmpty()) {
			return Optional.of(new ValidationInfo("Name is required", nameField));
		}
		return Optional.empty();
	}
}
