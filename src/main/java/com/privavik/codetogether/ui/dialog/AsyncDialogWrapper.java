package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Component;
import java.util.concurrent.CompletableFuture;

/**
 * A dialog that can be shown without waiting for it: {@link #showAsync()} returns at once and its
 * future completes when the dialog closes, true for OK and false for anything else (cancel, the
 * window's close button, {@code close(CANCEL_EXIT_CODE)} or any other exit code).
 */
public abstract class AsyncDialogWrapper extends DialogWrapper {

	/**
	 * This completes at most once; whichever of dispose and the shown callback comes first decides
	 * the result.
	 */
	private final CompletableFuture<Boolean> closed = new CompletableFuture<>();

	protected AsyncDialogWrapper(boolean canBeParent) {
		super(canBeParent);
	}

	protected AsyncDialogWrapper(Project project, Component parent, boolean canBeParent,
			IdeModalityType ideModalityType, boolean createSouth) {
		super(project, parent, canBeParent, ideModalityType, createSouth);
	}

	/**
	 * Calls {@link #show()} on the UI thread later, so a modal dialog does not hold up the caller,
	 * even when the caller is the UI thread. A dialog closed before it was shown completes the
	 * future with false.
	 */
	public CompletableFuture<Boolean> showAsync() {
		// ModalityState.any() lets this run even while another modal dialog is open.
		ApplicationManager.getApplication().invokeLater(() -> {
			try {
				// A dialog disposed before this runs is never shown.
				if (!isDisposed()) {
					show();
				}
			} catch (Throwable t) {
				CodeTogetherCore.log("Could not show dialog " + getTitle(), t);
				if (!isDisposed()) {
					close(CANCEL_EXIT_CODE);
				}
			}
			// A modal show() returns only once closed, when dispose has already completed the
			// future. This covers a dialog disposed before showing; a non-modal one still open is
			// left to dispose.
			if (isDisposed()) {
				closed.complete(getExitCode() == OK_EXIT_CODE);
			}
		}, ModalityState.any());
		return closed;
	}

	@Override
	protected void dispose() {
		super.dispose();
		// This reads the exit code after super.dispose; every exit code except OK gives false.
		closed.complete(getExitCode() == OK_EXIT_CODE);
	}
}
