/*
 * Modal dialog that asks for a display name and keeps the OK button and an error label in step
 * with the text as it is edited. Each listener copies the field's text into hostName and then
 * calls doValidation. That method holds the single rule: the trimmed text needs at least 3
 * characters. On success it returns a blank " ", which doValidate maps to no ValidationInfo.
 * Pressing Enter in the field validates, then either shows the error or performs OK.
 */
package com.privavik.codetogether.ui.dialog;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

public class HostNameDialog extends DialogWrapper {

	private String hostName;
	private JLabel errorMessage;
	/**
	 * Uses the theme color named Label.errorForeground, falling back to the given red when the
	 * theme defines none.
	 */
	public static final Color ERROR_FOREGROUND_COLOR = JBColor
			.namedColor("Label.errorForeground", new JBColor(new Color(0xc7222d), JBColor.RED));

	/**
	 * Dialog to enter the Host name. Host name must have a minimum of 3 characters
	 * 
	 * @param defaultHostName default host name
	 */
	public HostNameDialog(String defaultHostName) {
		// init() must run after hostName is set, because it builds the center panel, which
		// fills the field from hostName and validates it.
		super(true);
		this.hostName = defaultHostName;
		init();
		setTitle("Display name");
	}

	@Nullable
	@Override
	protected JComponent createCenterPanel() {
		JPanel panel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		JLabel label = new JLabel(
				"<html><div style=\"width:300px;\">Choose a name for participants to recognize you.</div></html>");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.insets.bottom = 5;
		panel.add(label, c);
		
		c.gridwidth = 1;
		c.insets.bottom = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		label = new JLabel("Display name:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 2;
		c.insets.left = 0;
		panel.add(label, c);

		JTextField nameField = new JTextField();
		c.gridx = 1;
		c.gridy = 2;
		c.insets.left = 5;
		// The text is set before the listeners are attached, so it fires no validation; the
		// doValidate call at the end of this method covers the initial value.
		nameField.setText(hostName);
		nameField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The stored name is the untrimmed text, so "  abc " passes and getHostName
				// returns it with its spaces.
				hostName = nameField.getText();
				ValidationInfo validationInfo = doValidate();
				if (validationInfo != null) {
					updateErrorInfo(validationInfo == null ? Collections.emptyList()
							: Collections.singletonList(validationInfo));
				} else {
					doOKAction();
				}
			}
		});
		// Document events also cover pastes and deletions, not only typed keys.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateHostName(nameField);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateHostName(nameField);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateHostName(nameField);
			}
		});
		// keyTyped is delivered before the document changes, so this check sees the previous text,
		// and the document listener above catches the new one.
		nameField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				validateHostName(nameField);
			}
		});
		panel.add(nameField, c);

		// A single space rather than empty text keeps the label's row height, so the layout does
		// not shift when an error appears.
		errorMessage = new JLabel(" ");
		errorMessage.setHorizontalAlignment(SwingConstants.LEFT);
		errorMessage.setForeground(ERROR_FOREGROUND_COLOR);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.insets.left = 0;
		c.insets.top = 5;
		c.insets.bottom = 5;
		panel.add(errorMessage, c);

		ValidationInfo validationInfo = doValidate();
		updateErrorInfo(
				validationInfo == null ? Collections.emptyList() : Collections.singletonList(validationInfo));
		return panel;
	}

	/**
	 * Label and OK button are driven by the same doValidation: "ab" shows the message and disables
	 * OK, while "abc" shows a blank and enables it.
	 */
	private void validateHostName(JTextField nameField) {
		hostName = nameField.getText();
		errorMessage.setText(doValidation());
		getButton(getOKAction()).setEnabled(doValidation().trim().isEmpty());
	}

	/**
	 * Get the Host name to use for the session
	 * 
	 * @return host name to use for the session
	 */
	public String getHostName() {
		return hostName;
	}

	@Nullable
	@Override
	protected ValidationInfo doValidate() {
		String message = doValidation();
		// The blank success value trims to empty and maps to null, which DialogWrapper treats as
		// valid.
		return message.trim().isEmpty() ? null : new ValidationInfo(message);
	}

	protected String doValidation() {
		// Length is taken after trimming, so " ab " fails with 2 characters.
		if (hostName == null || hostName.trim().isEmpty() || hostName.trim().length() < 3) {
			return "Display name must be at least 3 characters";
		}
		return " ";
	}
}
