/*
 * Shows progress while a session is being joined and lets the user choose the initial cursor mode.
 * The constructor settles the starting mode, replacing an ASK mode with a remembered preference
 * when one parses. createCenterPanel, run from init() in show(), builds the controls; the cursor
 * choice is visible only when the mode is still ASK. The caller drives the progress bar through
 * status() on a 0 to 1000 scale. When progress reaches 1000 and the choice is hidden, or the user
 * presses Join at that point, the ready future completes with true and the dialog closes.
 * Disposing the dialog before that completes it with false. Callers wait on ready() and then read
 * getCursorMode().
 */
package com.privavik.codetogether.idetoide.ui.dialog;

import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.idetoide.comms.ClRpcWorkerPool;
import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.CompletableFuture;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;

public class JoiningDialog extends AsyncDialogWrapper {

	/**
	 * Stored only when "Remember" is ticked; the constructor then uses it instead of asking next
	 * time.
	 */
	public static final String PREF_REMEMBER_CURSOR_MODE = "codetogether.join.remember.cursor";
	/**
	 * Stored on every Join click and used only to preselect a radio button when the dialog asks.
	 */
	public static final String PREF_LAST_CURSOR_MODE = "codetogether.join.last.cursor";

	private JPanel columns;
	private JRadioButton shareCursor;
	private JRadioButton ownCursor;
	private JCheckBox remember;
	private JButton join;
	private JLabel status;
	private JProgressBar progress;
	private JLabel joinHow;
	/**
	 * Completes with true when the join goes ahead and with false when the dialog is disposed
	 * first.
	 */
	private CompletableFuture<Boolean> ready;
	private JoinCursorMode mode;
	private JLabel label;
	private String hostName;
	/**
	 * Set in dispose so that a repeated dispose does not submit another false completion.
	 */
	private boolean closed;

	public JoiningDialog(JoinCursorMode initialMode, String hostName) {
		// The south panel is not created automatically; the button rows are suppressed below.
		super(
			null,
			null, /* parent ui */
			true, /* can be parent */
			DialogWrapper.IdeModalityType.IDE /* modality */,
			false /* create south panel automatically */
		);
		ready = new CompletableFuture<>();
		mode = initialMode;
		this.hostName = hostName;
		// Only an ASK mode consults the remembered preference; an explicit mode from the caller
		// always wins.
		if( initialMode == JoinCursorMode.JOIN_CURSOR_ASK ) {
			String val = SettingsService.getInstance().getPreference(PREF_REMEMBER_CURSOR_MODE, null);
			if( val != null ) {
				try {
					// An unparseable stored value makes valueOf throw, and the caught exception
					// leaves mode as ASK.
					mode = JoinCursorMode.valueOf( val );
				} catch (Exception exc) {
					// nop
				}
			}
		}
	}

	@Override
	public void doCancelAction() {
		// Closing disposes the dialog, and dispose completes ready with false if it is not yet
		// done.
		close(CANCEL_EXIT_CODE);
	}
	
	@Override
	public boolean shouldCloseOnCross() {
		return true;
	}
	
	/**
	 * Builds the content here rather than in the constructor, so status() must not be called
	 * before show(), since progress and join do not exist yet.
	 */
	public void show() {
		this.init();
		setTitle("Joining Session");
		super.show();
	}

	protected void createDefaultActions() {
		// we don't want default buttons
	}
	
	@Override
	protected JComponent createSouthPanel() {
		return super.createSouthPanel();
	}
	
	@NotNull
	@Override
	protected Action[] createActions() {
		// suppress all buttons
		return new Action[0];
	}

	/**
	 * Header line shown at the top; the host's name is used when known.
	 */
	protected void createContent( StyledTextBuilder builder ) {
		if( hostName != null ) {
			builder.addBold("Joining " + hostName + "'s Session");
		} else {
			builder.addBold("Joining CodeTogether Session");
		}
	}

	protected JComponent createCenterPanel() {
		JPanel mainPane = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;

		JTextPane descriptionText = new JTextPane();
		descriptionText.setBackground( mainPane.getBackground() );
		c.gridwidth = 2;
		c.weightx = 1.0f;
		mainPane.add(descriptionText, c);
		StyledTextBuilder topBuilder = new StyledTextBuilder(descriptionText);

		createContent( topBuilder);
		topBuilder.applyNow();
		descriptionText.setMargin(new Insets(0, 0, 2, 0));
		// Caps the header width at 480 so the text wraps rather than widening the dialog.
		UIUtils.setPreferredSize(descriptionText, 480);

		label = new JLabel();
		label.setText("What initial configuration would you like?");
		c.gridwidth = 1;
		c.gridy++;
		c.insets.bottom = 5;
		mainPane.add(label, c);

		join = new JButton();
		join.setText("Join when Ready");
		// Preferences are written before the readiness check, so the choice is saved whether the
		// join completes now or later.
		join.addActionListener( e -> {
			if( remember.isSelected() ) {
				SettingsService.getInstance().storePrefToFile(PREF_REMEMBER_CURSOR_MODE, mode.name());
			}
			SettingsService.getInstance().storePrefToFile(PREF_LAST_CURSOR_MODE, mode.name());
			// 1000 is the bar's maximum, set when the bar is created, so this means status()
			// already reported completion.
			if( progress.getValue() == 1_000 ) {
				ready.complete(true);
				close(OK_EXIT_CODE);
			} else {
				if( shareCursor.isSelected() ) {
					joinHow.setText("You will initially share a cursor with host");
				} else {
					joinHow.setText("You will initially have your own cursor");
				}
				// Hides the choice controls; the later status() call that reaches 1000 then finds
				// join invisible and completes ready itself.
				setVisible( false, join, label, columns, remember );
				setVisible( true, joinHow );
				pack();
				// Applies the preferred size in a later UI task, after pack has run.
				UIUtils.runInUIAsync(() -> {
					Dimension size = getPreferredSize();
					setSize( size.width, size.height );
				});
			}
		});
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 1;
		mainPane.add(join, c);

		columns = new JPanel(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.insets.bottom = 0;
		c.gridwidth = 2;
		c.weightx = 1.0f;
		c.gridy++;
		mainPane.add(columns, c);
		columns.setBorder( BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));

		// The two columns hold one radio button each in row 0 and their bullet descriptions in row
		// 1.
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 1.0f;
		c2.anchor = GridBagConstraints.NORTH;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.insets.top = 8;

		shareCursor = new JRadioButton();
		columns.add(shareCursor, c2);

		ownCursor = new JRadioButton();
		c2.gridx = 1;
		columns.add(ownCursor, c2);

		c2.gridx = 0;
		c2.gridy++;
		c2.insets.top = 3;
		c2.insets.bottom = 10;
		// Indents the bullet text 23 pixels relative to the radio buttons above.
		c2.insets.left = 23;
		// addContent already adds the pane to columns; adding it again here re-adds it with the c2
		// constraints.
		columns.add( addContent( columns, (builder) -> {
			builder.addText("\u2022 See changes live");
			builder.addLineBreak();
			builder.addText("\u2022 Take turns driving");
			builder.addLineBreak();
			builder.addText("\u2022 Follow changes by peer");
		} ), c2);

		c2.gridx = 1;
		columns.add( addContent( columns, (builder) -> {
			builder.addText("\u2022 Code independently");
			builder.addLineBreak();
			builder.addText("\u2022 Same or different files");
			builder.addLineBreak();
			builder.addText("\u2022 Everyone sees changes");
		} ), c2);

		// The buttons are not in a ButtonGroup, so setupRadio clears the other button itself and
		// records the mode.
		setupRadio(shareCursor, "Share a Cursor", () -> mode = JoinCursorMode.JOIN_CURSOR_SHARED, ownCursor);
		setupRadio(ownCursor, "Your Own Cursor", () -> mode = JoinCursorMode.JOIN_CURSOR_PERSONAL, shareCursor );

		remember = new JCheckBox();
		remember.setText("Remember and automatically join");
		c.insets.top = 5;
		c.insets.bottom = 0;
		c.gridy++;
		mainPane.add(remember, c);

		status = new JLabel();
		status.setText("Authorizing...");
		c.gridy++;
		c.insets.top = 10;
		mainPane.add(status, c);

		progress = new JProgressBar();
		progress.setMaximum( 1_000 );
		progress.setValue( 0 );
		c.gridy++;
		c.insets.top = 5;
		c.insets.bottom = 5;
		mainPane.add(progress, c);

		joinHow = new JLabel();
		joinHow.setText("...");
		c.gridy++;
		c.insets.bottom = 10;
		mainPane.add(joinHow, c);

		// now configure based on the initial selected mode
		switch (mode) {
			case JOIN_CURSOR_ASK:
				// preselect the last used mode, shared if none was stored
				String val = SettingsService.getInstance().getPreference(PREF_LAST_CURSOR_MODE, null);
				JoinCursorMode initialMode = JoinCursorMode.JOIN_CURSOR_SHARED;
				if( val != null ) {
					try {
						initialMode = JoinCursorMode.valueOf( val );
					} catch (Exception exc) {
						// nop
					}
				}
				// Any parsed value other than SHARED, including ASK, selects the personal cursor.
				if( initialMode == JoinCursorMode.JOIN_CURSOR_SHARED ) {
					shareCursor.setSelected(true);
					mode = JoinCursorMode.JOIN_CURSOR_SHARED;
				} else {
					ownCursor.setSelected(true);
					mode = JoinCursorMode.JOIN_CURSOR_PERSONAL;
				}
				// joinHow stays hidden until the user clicks Join before the session is ready.
				setVisible( false, joinHow );
				break;
			case JOIN_CURSOR_PERSONAL:
				ownCursor.setSelected(true);
				mode = JoinCursorMode.JOIN_CURSOR_PERSONAL;
				joinHow.setText("You will initially have your own cursor");
				setVisible( false, join, label, columns, remember );
				setVisible( true, joinHow );
				break;
			case JOIN_CURSOR_SHARED:
				shareCursor.setSelected(true);
				mode = JoinCursorMode.JOIN_CURSOR_SHARED;
				joinHow.setText("You will initially share a cursor with host");
				setVisible( false, join, label, columns, remember );
				setVisible( true, joinHow );
				break;
		}

		return mainPane;
	}

	protected void setVisible( boolean visible, JComponent... controls ) {
		for( JComponent next : controls ) {
			next.setVisible( visible );
		}
	}

	private void setupRadio(JRadioButton radio, String text, Runnable run, JRadioButton... others) {
		radio.setText(text);
		// Acts only on selection, so clicking an already selected button just re-applies its mode.
		radio.addActionListener(e->{
			if( radio.isSelected() ) {
				for( JRadioButton next : others ) {
					next.setSelected(false);
				}
				run.run();
			}
		});
	}

	/**
	 * Builds a text pane matching the parent's background and fills it through the provider before
	 * returning it for placement.
	 */
	protected JTextPane addContent(JPanel parent, ContentProvider contentProvider) {
		JTextPane descriptionText = new JTextPane();
		descriptionText.setBackground( parent.getBackground() );
		parent.add(descriptionText);
		StyledTextBuilder builder = new StyledTextBuilder(descriptionText);

		contentProvider.addContent(builder);
		builder.applyNow();
		descriptionText.setMargin(new Insets(0, 0, 0, 0));

		return descriptionText;
	}

	@Override
	protected void dispose() {
		// Completion is handed to ClRpcWorkerPool, so stages depending on ready run on that pool
		// rather than inside dispose.
		if( closed == false && ready.isDone() == false ) {
			ClRpcWorkerPool.getInstance().add(() -> {
				ready.complete(false);
			});
		}
		closed = true;
		super.dispose();
	}

	public CompletableFuture<Boolean> ready() {
		return ready;
	}

	public JoinCursorMode getCursorMode() {
		return mode;
	}

	public void status(int progressOf1000, String message) {
		// Values above 1000 are clamped by the bar's model; status(1200, null) leaves the bar at
		// 1000, so a later Join click still completes.
		progress.setValue(progressOf1000);
		if( message != null ) {
			status.setText(message);
		}
		if( progressOf1000 >= 1_000 ) {
			// With the choice hidden, the dialog finishes itself; otherwise it waits for the user
			// to press Join.
			if( join.isVisible() == false ) {
				ready.complete(true);
				close(OK_EXIT_CODE);
			} else {
				join.setText("Join Now");
				// This text replaces any message passed in the same call.
				status.setText("Session is ready.");
			}
		}
	}
	
	/**
	 * Callback that writes the bullet text for one column into a StyledTextBuilder.
	 */
	private interface ContentProvider {
		void addContent( StyledTextBuilder builder );
	}
}
