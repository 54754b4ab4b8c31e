package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.StyledTextDialog;

import java.util.List;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

/**
 * Tells about a newer plug-in version: the version, then each release note (title and
 * description). When the IDE can update plug-ins, OK is "Update Now" and the other button
 * postpones; otherwise the text points to the IDE's plug-in settings and there is only a close
 * button. A required update says that sessions need it.
 */
public class CodeTogetherInfoDialog extends StyledTextDialog {

	private final IDEClientService.CodeTogetherUpdate info;
	private final boolean requiredUpdate;
	private final boolean canUpdate;

	public CodeTogetherInfoDialog(IDEClientService.CodeTogetherUpdate info, boolean requiredUpdate, boolean canUpdate) {
		// The title is fixed at construction; only the required flag changes it.
		super(requiredUpdate ? "CodeTogether Update Required" : "CodeTogether Update Available");
		this.info = info;
		this.requiredUpdate = requiredUpdate;
		this.canUpdate = canUpdate;
	}

	@Override
	protected void createContent(StyledTextBuilder builder) {
		// With null info the generic heading still shows, and no notes follow.
		String version = info != null ? info.getVersion() : null;
		if (version != null && !version.isEmpty()) {
			builder.addBold("CodeTogether " + version + " is available");
		} else {
			builder.addBold("A new version of CodeTogether is available");
		}
		builder.addText(" (you have " + CodeTogetherCore.getVersion() + ").");
		builder.addParagraphBreak();
		if (requiredUpdate) {
			builder.addText("This version of the plug-in is no longer supported; update it to keep using CodeTogether.");
		} else {
			builder.addText("For the best experience an update is recommended.");
		}

		List<IDEClientService.CodeTogetherUpdateNote> notes = info != null ? info.getNotes() : null;
		if (notes != null) {
			for (IDEClientService.CodeTogetherUpdateNote note : notes) {
				// Null notes are skipped. A note with an empty title shows only its description.
				if (note == null) {
					continue;
				}
				builder.addParagraphBreak();
				if (note.getTitle() != null && !note.getTitle().isEmpty()) {
					builder.addBold(note.getTitle());
					builder.addLineBreak();
				}
				if (note.getDescription() != null) {
					builder.addText(note.getDescription());
				}
			}
		}

		builder.addParagraphBreak();
		if (canUpdate) {
			// The button texts are set here but the buttons come from createActions. Both must
			// branch on canUpdate alike.
			setOKButtonText("Update Now");
			// A required update cannot be postponed, so the second button only closes.
			setCancelButtonText(requiredUpdate ? "Close" : "Later");
		} else {
			builder.addItalics("Open Preferences > Plugins to apply the update.");
			// Here OK is the only button and just closes. Callers must not take OK as a request to
			// update when canUpdate is false.
			setOKButtonText("Close");
		}
	}

	@Override
	protected @NotNull Action[] createActions() {
		if (canUpdate) {
			// Only when updating is possible is there a second button, matching the texts set in
			// createContent.
			return new Action[] { getOKAction(), getCancelAction() };
		}
		return new Action[] { getOKAction() };
	}
}
