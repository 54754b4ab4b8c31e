/*
 * Modal dialog that collects a name and a port for a local server and rejects ports that are
 * already active. Each text field copies its text into serverName or portNumber on every edit and
 * updates its own error label. doValidation applies the full rule set to both fields and alone
 * decides whether OK is enabled and whether Enter closes the dialog. The port check asks
 * IProcessService for the active ports on each validation instead of caching them. getServerName
 * and getPortNumber give the results once the dialog closes.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.ports.IProcessService;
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

public class SharePortDialog extends AsyncDialogWrapper {

	/**
	 * Upper bound of the port range used by doValidation; validatePortNumber repeats the literal
	 * 65535.
	 */
	private final int MAX_PORT_NUMBER = 65535;
	private IProcessService processService;

	/**
	 * Both start empty, so the dialog opens with empty fields and a port error.
	 */
	private String serverName = "";
	private String portNumber = "";
	private JLabel errorMessage;
	private JLabel errorMessagePort;
	public static final Color ERROR_FOREGROUND_COLOR = JBColor
			.namedColor("Label.errorForeground", new JBColor(new Color(0xc7222d), JBColor.RED));

	/**
	 * Dialog to enter the name and port of a local server. Server name must have a
	 * minimum of 3 characters
	 * 
	 * @param processService service used to check for already active ports
	 */
	public SharePortDialog(IProcessService processService) {
		super(true);
		// init() builds the center panel before processService is assigned; its first validation
		// stops at the empty-port check and never reaches processService.
		init();
		setTitle("Add Local Server");
		this.processService = processService;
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

		label = new JLabel("Server name:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 2;
		c.insets.left = 0;
		panel.add(label, c);

		JTextField serverNameText = new JTextField();
		c.gridx = 1;
		c.gridy = 2;
		c.insets.left = 5;
		serverNameText.setText(serverName);
		serverNameText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter stores the trimmed name, while edits store the untrimmed text; every name
				// check trims either way.
				serverName = serverNameText.getText().trim();
				ValidationInfo validationInfo = doValidate();
				if (validationInfo != null) {
					updateErrorInfo(validationInfo == null ? Collections.emptyList()
							: Collections.singletonList(validationInfo));
				} else {
					doOKAction();
				}
			}
		});
		serverNameText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateServerName(serverNameText);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateServerName(serverNameText);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateServerName(serverNameText);
			}
		});
		serverNameText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				validateServerName(serverNameText);
			}
		});
		panel.add(serverNameText, c);

		errorMessage = new JLabel(" ");
		errorMessage.setHorizontalAlignment(SwingConstants.LEFT);
		errorMessage.setForeground(ERROR_FOREGROUND_COLOR);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.insets.left = 0;
		panel.add(errorMessage, c);

		label = new JLabel("Server port:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 4;
		c.insets.left = 0;
		panel.add(label, c);

		JTextField serverPortText = new JTextField();
		c.gridx = 1;
		c.gridy = 4;
		c.insets.left = 5;
		serverPortText.setText(portNumber);
		serverPortText.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				portNumber = serverPortText.getText().trim();
				ValidationInfo validationInfo = doValidate();
				if (validationInfo != null) {
					updateErrorInfo(validationInfo == null ? Collections.emptyList()
							: Collections.singletonList(validationInfo));
				} else {
					doOKAction();
				}
			}
		});
		serverPortText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validatePortNumber(serverPortText);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validatePortNumber(serverPortText);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validatePortNumber(serverPortText);
			}
		});
		serverPortText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				validatePortNumber(serverPortText);
			}
		});
		panel.add(serverPortText, c);

		errorMessagePort = new JLabel(" ");
		errorMessagePort.setHorizontalAlignment(SwingConstants.LEFT);
		errorMessagePort.setForeground(ERROR_FOREGROUND_COLOR);
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		c.insets.left = 0;
		c.insets.top = 5;
		c.insets.bottom = 5;
		panel.add(errorMessagePort, c);

		// Both fields are filled before their listeners are attached, so this call supplies the
		// first error, "Server port is required".
		ValidationInfo validationInfo = doValidate();
		updateErrorInfo(
				validationInfo == null ? Collections.emptyList() : Collections.singletonList(validationInfo));
		return panel;
	}

	private void validateServerName(JTextField serverNameText) {
		serverName = serverNameText.getText();
		// For example, "ab" and "  ab  " both show the message; the label is cleared with null
		// once 3 trimmed characters are present.
		if (serverName == null || serverName.trim().isEmpty() || serverName.trim().length() < 3) {
			errorMessage.setText("Server name must be at least 3 characters");
		} else {
			errorMessage.setText(null);
		}
		// OK depends on the whole form, so a valid name alone keeps OK disabled while the port is
		// empty or invalid.
		getButton(getOKAction()).setEnabled(doValidation().trim().isEmpty());
	}

	private void validatePortNumber(JTextField portNumberText) {
		portNumber = portNumberText.getText().trim();

	    // This local, not the name label field, holds the port label text; later checks overwrite
	    // earlier ones, so "0" shows the range message and both "" and "abc" end as "Port is not a
	    // number" because parseInt throws.
	    String errorMessage = null;
	    if(portNumber == null || portNumber.trim().isEmpty()) {
	        errorMessage = "Server port is required";
	    }
	    try {
	        int number = Integer.parseInt(portNumber);
	        if(number <= 0 || number > 65535) {
	          errorMessage = "Invalid port number (1-65535)";
	        }

	        // Queries processService on every edit; true when any active port equals the typed
	        // number.
	        boolean active = processService.getActivePorts().stream().filter(next -> next.getPort() == number).findAny().orElse(null) != null;

	        if(active) {
	        	errorMessage = "This port is already active";
	        }

	    } catch(Exception e) {
	    	errorMessage = "Port is not a number";
	    }
	    
	    // A null text clears the label when every check passed.
	    errorMessagePort.setText(errorMessage);
		getButton(getOKAction()).setEnabled(doValidation().trim().isEmpty());
	}

	/**
	 * Get the name of the local server
	 * 
	 * @return server name entered by the user
	 */
	public String getServerName() {
		return serverName;
	}

	public int getPortNumber() {
		// Integer.valueOf throws NumberFormatException while portNumber is not numeric, so read
		// this only after OK, which doValidation gates.
		return Integer.valueOf(portNumber);
	}

	/**
	 * Like the live port check, this requires an integer port in range that is not already
	 * active. Success is the empty string.
	 */
	protected String doValidation() {

		// Checks run on the port first, then the name, and return only the first failure: port
		// "abc" with name "ab" reports "Port is not a number".
		if (portNumber == null || portNumber.trim().isEmpty()) {
			return "Server port is required";
		}
		final int number;
		try {
			number = Integer.parseInt(portNumber);
		} catch (Exception e) {
			return "Port is not a number";
		}
		if (number <= 0 || number > MAX_PORT_NUMBER) {
			return "Invalid port number (1-65535)";
		}
		// Same active-port rule as the live check, so a port that becomes active after it was
		// typed blocks OK at the next validation.
		if (processService.getActivePorts().stream().anyMatch(next -> next.getPort() == number)) {
			return "This port is already active";
		}
		if (serverName == null || serverName.trim().isEmpty() || serverName.trim().length() < 3) {
			return "Server name must be at least 3 characters";
		}

		return "";
	}
}
