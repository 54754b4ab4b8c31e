/*
 * Shows a confirmation dialog after a team has been created. The constructor stores the team code
 * and then calls init(), which builds the body through createCenterPanel and createContent. That
 * body holds the logo when it can be loaded, a message naming the team, a read-only field with the
 * code, and a button that copies the code to the clipboard. The Cancel button is hidden, so OK is
 * the only way to close the dialog.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.privavik.codetogether.util.CopyToClipboard;
import com.privavik.codetogether.util.TeamCodeService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateTeamConfirmationDialog extends AsyncDialogWrapper {

	public static final int TEXT_WIDTH = 450;
	/**
	 * This is read by createContent while init() runs, so it must be assigned before init() is
	 * called.
	 */
	private TeamCodeService.TeamCode teamCode;
	
	public CreateTeamConfirmationDialog( TeamCodeService.TeamCode teamCode ) {
		super(true);
		this.teamCode = teamCode;
		// This builds the panels through createCenterPanel, which reads teamCode. Moving this call
		// above the assignment would break the dialog.
		init();
		setTitle("CodeTogether Team Created");
	}
	
	
	@Override
	@NotNull
	protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
		JPanel buttonsPanel = super.createButtonsPanel(buttons);
		// The base class creates both buttons. Hiding Cancel here leaves only OK, since the dialog
		// only confirms and there is nothing to cancel.
		getButton( getCancelAction() ).setVisible( false );
		return buttonsPanel;
	}
	
	@Override
	@Nullable
	protected JComponent createCenterPanel() {
		BorderLayout layout = new BorderLayout( 5, 5 );
		final JPanel mainPanel = new JPanel( layout );
		mainPanel.setMaximumSize( new Dimension( 400, 300) );
		createContent( mainPanel );
		return mainPanel;
	}
	private void createContent(JPanel panel) {

		// The logo is optional. If reading it throws an IOException, the error is logged, the
		// image stays null and the NORTH area is left empty.
		BufferedImage logoImage = null;
		try {
			logoImage = ImageIO.read( this.getClass().getClassLoader().getResourceAsStream( "icons/codetogether-logo.png"));
		} catch (IOException e) {
			CodeTogetherCore.log(e);
		}
		if( logoImage != null ) {
			JLabel iconLabel = new JLabel( new ImageIcon( logoImage ) );
			panel.add( iconLabel, BorderLayout.NORTH );
		}
		
		JPanel codeContent = new JPanel( new BorderLayout() );

		// Add a Message
		JTextPane descriptionText = new JTextPane();
		
		descriptionText.setBorder( null );
		descriptionText.setBackground( panel.getBackground() );
		StringBuffer description = new StringBuffer();
		description.append( "Your CodeTogether team [" );
		description.append(teamCode.name);
		description.append("] has been created. ");
		description.append("Copy and share the Team Code with your peers.");
		descriptionText.setText( description.toString() );
		codeContent.add( descriptionText, BorderLayout.NORTH );
		UIUtils.setPreferredSize( descriptionText, TEXT_WIDTH );

		final Label codeLabel = new Label();
		codeLabel.setText( "Team Code:" );
		codeContent.add( codeLabel, BorderLayout.WEST );
		
		JTextField textField = new JTextField();
		textField.setText( teamCode.code );
		textField.setEditable( false );
		// The code is pre-selected so the user can copy it with the keyboard right away.
		textField.selectAll();
		codeContent.add( textField, BorderLayout.CENTER );
		
		// The icon folder follows the IDE theme. For example, a light theme resolves to
		// "/icons/light/clipboard-outline.svg".
		String iconPath = MessageFormat.format("/icons/{0}/{1}.svg", UIUtil.isUnderDarcula() ? "dark" : "light", "clipboard-outline");
		final Icon icon = IconLoader.getIcon( iconPath );
		JButton copyButton = new JButton();
		copyButton.setPreferredSize( new Dimension( 30, 30 ) );
		copyButton.setOpaque( false );
		copyButton.setIcon( icon );
		copyButton.addActionListener( ( evt ) -> {
			CopyToClipboard copy = new CopyToClipboard();
			copy.copy( teamCode.code );
		} );
		codeContent.add( copyButton, BorderLayout.EAST );
		
		// This adds 5 pixels of padding on the right only, so the copy button does not touch the
		// dialog edge.
		codeContent.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );
		panel.add( codeContent, BorderLayout.CENTER );

	}

}
