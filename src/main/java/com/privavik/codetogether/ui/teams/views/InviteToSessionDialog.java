/*
 * Offers a multi-select list of online team members to invite to the current session, plus a
 * read-only invite URL with a Copy button. createContent fills the list from the team state
 * tracker, keeping only users the manager reports as available. It also registers a listener that
 * refills the list whenever the team state changes, and dispose removes that listener. OK stays
 * disabled until a row is selected. The chosen users are kept in selectedOnlineUsers, which the
 * caller reads through getSelectedOnlineUsers once the dialog closes. A double-click picks a
 * single user and confirms at once.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.teams.services.TeamStateTracker;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBList;
import com.intellij.ui.speedSearch.ListWithFilter;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.Nullable;

public class InviteToSessionDialog extends AsyncDialogWrapper implements ClipboardOwner {

	private final TeamContainer teamContainer;
	private final String inviteURL;
	/**
	 * This is null until the user selects a row or double-clicks one. It always holds the most
	 * recent choice, either the list selection or a single double-clicked user.
	 */
	private List<TeamOnlineUser> selectedOnlineUsers;
	/**
	 * The same listener instance is kept here so dispose can unregister it.
	 */
	private TeamManager.ITeamStateListener teamStateListener;
	JBList<TeamOnlineUser> list; 
		
	public InviteToSessionDialog( TeamContainer teamContainer, String inviteURL ) {
		super(true);
		this.teamContainer = teamContainer;
		this.inviteURL = inviteURL;
		init();
		setTitle("Invite Others");
		// The list's selection listener enables OK once at least one user is selected.
		getOKAction().setEnabled( false );
	}	
	
	@Nullable
	@Override
	public JComponent getPreferredFocusedComponent() {
		// The list is null only before createCenterPanel has run.
		if( list == null )
			return super.getPreferredFocusedComponent();
		return list;
	}
	
	@Override
	protected void dispose() {
		// Unregistering the listener stops the manager from refilling the model of a dialog that
		// is already closed.
		teamContainer.getManager().removeTeamStateListener( teamStateListener );
		super.dispose();
	}
	
	@Override
	protected JComponent createCenterPanel() {
		GridBagLayout layout = new GridBagLayout();
		final JPanel mainPanel = new JPanel( layout );
		createContent( mainPanel );
		return mainPanel;
	}
	
	@SuppressWarnings("serial")
	private void createContent(JPanel panel) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		
		// Add a Message
		JTextPane descriptionText = new JTextPane();
		descriptionText.setBackground( panel.getBackground() );
		StyledTextBuilder description = new StyledTextBuilder( descriptionText );

		description.addText( "Select who you want to invite. Start typing to search." );
		description.applyNow();
		
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add( descriptionText, gbc );

		DefaultListModel<TeamOnlineUser> model = new DefaultListModel<TeamOnlineUser>();
		list = new JBList<TeamOnlineUser>( model );
		list.setEmptyText("There are no users connected to your teams");
		list.setCellRenderer( new InviteLabelProvider() );
		list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		
		TeamStateTracker teamStateTracker = teamContainer.getManager().getTeamStateTracker();
		// The tracker or its user map may be null. In that case the list starts empty and shows
		// its empty text.
		if( teamStateTracker != null && teamStateTracker.getOnlineUsers() != null )
			for( TeamOnlineUser user : getOnlineUsers( teamStateTracker.getOnlineUsers() ) )
				model.addElement( user );
		
		// On every team state change, the listener rebuilds the whole model from the tracker,
		// using the same availability filter as the initial fill.
		teamStateListener = () -> {
			TeamStateTracker tracker = teamContainer.getManager().getTeamStateTracker();
			if( tracker != null && tracker.getOnlineUsers() != null ) {
				model.clear();
				for( TeamOnlineUser user : getOnlineUsers( tracker.getOnlineUsers() ) )
					model.addElement( user );
			}
		};
		teamContainer.getManager().addTeamStateListener( teamStateListener );
		
		list.addListSelectionListener( (evt) -> {
			// The selection is re-read from the list each time it changes. OK is enabled only when
			// the selection is not empty.
			selectedOnlineUsers = list.getSelectedValuesList();
			getOKAction().setEnabled( !selectedOnlineUsers.isEmpty() );
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				JList list = (JList)evt.getSource();
				if (evt.getClickCount() == 2) {
					int index = list.locationToIndex(evt.getPoint());
					// -1 when the list is empty
					if (index < 0)
						return;
					// This skips the selection model: the clicked row alone becomes the result,
					// and the dialog is confirmed straight away.
					selectedOnlineUsers = Collections.singletonList( (TeamOnlineUser) list.getModel().getElementAt(index));
					doOKAction();
				}
			}
		});

		JScrollPane pane = ScrollPaneFactory.createScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// This adds type-to-filter search that matches on userName, backing the "Start typing to
		// search" hint above.
		JComponent wrap = ListWithFilter.wrap(list, pane, (user) -> user.userName );
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		wrap.setPreferredSize(new Dimension( 380, 180));
		panel.add( wrap, gbc );

		// Add a Message
		descriptionText = new JTextPane();
		descriptionText.setBackground( panel.getBackground() );
		description = new StyledTextBuilder( descriptionText );
		description.addText( "Or do you prefer to invite by URL?" );
		description.applyNow();
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add( descriptionText, gbc );
		
		// then a simple text field with the URL
		JTextField url = new JTextField( this.inviteURL );
		url.setEditable( false );
		url.setColumns( 20 );
		url.setCaretPosition(0);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		// With weights of 0.99 and 0.01, nearly all the extra width goes to the URL field and the
		// Copy button keeps its natural size.
		gbc.weightx = .99;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(url, gbc);
		
		// Add a button to add url to clipboard
		final JButton button = new JButton("Copy");
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = .01;
		panel.add(button, gbc);
		
		button.addActionListener((evt) -> {
			StringSelection stringSelection = new StringSelection(this.inviteURL);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The dialog passes itself as the ClipboardOwner. Its lostOwnership method does
			// nothing.
			clipboard.setContents(stringSelection, this);
			// The button is disabled and relabelled as feedback. The deferred task below restores
			// it after a delay of 2500.
			button.setEnabled( false );
			button.setText( "Copied.");
			DeferredTask task = new DeferredTask() {
				@Override
				protected void run() {
					// The button is restored through runInUIAsync, so the Swing change is made on
					// the UI thread.
					UIUtils.runInUIAsync(() -> {
						button.setEnabled(true);
						button.setText("Copy");						
					});
				}
			};
			task.schedule( 2500 );
		});
	}
	
	/**
	 * The same JLabel is reused for every cell and returned with fresh text and background each
	 * time. An active session takes precedence over a pending invite, so only one suffix is shown.
	 */
	private class InviteLabelProvider extends JLabel implements ListCellRenderer<TeamOnlineUser>{

		@Override
		public Component getListCellRendererComponent(JList<? extends TeamOnlineUser> list, TeamOnlineUser value, int index, boolean isSelected, boolean cellHasFocus) {
			String text = value.userName;
			if( inActiveSession( value ) )
				text += " (In Active Session)";
			else
			if( teamContainer.getManager().isInvitedUser( value ) )
				text += " (Invite Pending)";

			// The leading space gives the text a small left indent in the cell.
			setText( " " + text );
			setOpaque(true);
			if (isSelected) {
				setBackground(UIUtil.getListSelectionBackground( cellHasFocus ));
			}
			else {
		        // A null background makes an unselected row inherit the list's background.
		        setBackground(null);
		    }
			return this;
		}
		
	}
		
	/**
	 * This returns true as soon as any of the user's clients is a TeamIDE that is hosting or
	 * taking part in a session. Clients that are not IDEs are ignored. For example, a user with a
	 * web client and an IDE in any other availability state gets false.
	 */
	private boolean inActiveSession( TeamOnlineUser user ) {
		for( TeamClient client: user.clients ) {
			if( client instanceof TeamIDE ) {
				TeamIDE ide = (TeamIDE) client;
				if( ide.availability == TeamIDE.TeamIDEAvailability.participant || ide.availability == TeamIDE.TeamIDEAvailability.hosting )
					return true;
			}
		}
		return false;
	}
	
	/**
	 * This flattens the map of user lists and keeps the users the manager accepts for this
	 * session. The host and the session participants are fetched once per call, not once per user.
	 * The HashSet adds a user listed under several keys only once when TeamOnlineUser equality
	 * matches them, and it does not keep the map's order.
	 */
	private TeamOnlineUser[] getOnlineUsers(Map<String, List<TeamOnlineUser>> onlineUsers) {
		Set<TeamOnlineUser> availableUsers = new HashSet<>();
		
		Participant[] mySessionParticipants = teamContainer.getManager().getMySessionParticipants();
		TeamOnlineUser hostUser = teamContainer.getManager().getRunningSessionHostUser();

		onlineUsers.values().forEach(
			list -> list.forEach( user -> {
				if (teamContainer.getManager().isAvailableUserForMySession( user, hostUser, mySessionParticipants )) {
					availableUsers.add(user);
				}
			})
		);

		// When no user passes the filter, an empty array is returned, so callers can always loop
		// over the result.
		if (availableUsers.isEmpty()) {
			return new TeamOnlineUser[0];
		}

		return availableUsers.toArray(new TeamOnlineUser[availableUsers.size()]);
	}

	/**
	 * This returns null if the dialog was closed without any selection.
	 */
	public List<TeamOnlineUser> getSelectedOnlineUsers() {
		return selectedOnlineUsers;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
