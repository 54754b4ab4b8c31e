/*
 * Shows a notice, only in Rider and only once per installation, that collaboration features are
 * limited, and lets the user continue or cancel startup. shouldCancelStartup checks the product
 * name and a persisted flag, and createContent builds the dialog text through StyledTextBuilder.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.StyledTextDialog;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationNamesInfo;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class RiderWarningDialog extends StyledTextDialog {
	private static final String RIDER_WARNING_SHOWN = "com.privavik.codetogether.riderWarningShown";

	public RiderWarningDialog() {
		super("Rider: Limited Functionality");
	}

	/**
	 * Show a warning dialog if running in Rider, but only once.
	 * 
	 * @return true if we should not continue, or false if we can continue
	 */
	public static boolean shouldCancelStartup() {
		// Other products never see the dialog and always continue.
		if ("Rider".equalsIgnoreCase(ApplicationNamesInfo.getInstance().getProductName())) {
			if (!PropertiesComponent.getInstance().getBoolean(RIDER_WARNING_SHOWN)) {
				// The flag is stored before the dialog opens, so the warning appears only once
				// even if the user cancels.
				PropertiesComponent.getInstance().setValue(RIDER_WARNING_SHOWN, true);
				// showAndGet is true on Continue, so the negation is true only when the user
				// cancels or closes the dialog.
				return !new RiderWarningDialog().showAndGet();
			}
		}

		return false;
	}

	@NotNull
	@Override
	protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
		JPanel buttonsPanel = super.createButtonsPanel(buttons);
		// Renames the OK button to Continue after the base class has built the panel.
		setOKButtonText("Continue");

		return buttonsPanel;
	}

	@Override
	protected void createContent(StyledTextBuilder builder) {
		builder.addText(
				"Due to Rider's unique architecture, participants connected to this session will not get language specific features like content assist, call hierarchy, find usages, etc.");
		builder.addText("\n\n");
		builder.addText(
				"However, core functionality like shared editing, multiple rooms, validation, and shared terminals and consoles will still be available.");
		builder.addText("\n\n");
		builder.addText("We are actively working on expanding the set of supported features. ");
		builder.addText("To track the progress (and upvote it), please visit the ");
		// Clicking the link opens the tracker page in the system browser through BrowserUtil.
		builder.addLink("Github issue",
				() -> BrowserUtil.open("https://issues.example/tracker/issues/79"));
		builder.addText(".");
	}
}
