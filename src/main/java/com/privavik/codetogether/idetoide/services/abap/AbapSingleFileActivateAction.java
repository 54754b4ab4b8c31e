/*
 * Toolbar action that activates the ABAP file open in the active editor of a shared session.
 * update shows the action only for .abap files in a project whose session has a connection, and
 * enables it when the activation tracker reports the file can be activated. When a pending lookup
 * later finishes with a different value, the tracker schedules a toolbar refresh so update runs
 * again. actionPerformed asks the backend to activate the file under a progress dialog and reports
 * a not-authorized result as an error notification.
 */
package com.privavik.codetogether.idetoide.services.abap;

import com.privavik.codetogether.idetoide.apis.IClAbapService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AbapSingleFileActivateAction extends AnAction {
	/**
	 * URIs with an activation in progress. A second click on the same file does nothing while its
	 * entry is present.
	 */
	private Set<String> activating = Collections.synchronizedSet(new HashSet<>());

	@Override
	public void update(@NotNull AnActionEvent e) {
		Project p = e.getProject();
		Optional<ClSession> session = ClSessionManager.getInstance().getFor(p);
		// The activation tracker comes from the connection, so without a session, client service
		// or connection the action is hidden.
		if (!session.isPresent() || session.get().clientService == null || session.get().clientService.getConnection() == null) {
			e.getPresentation().setEnabledAndVisible(false);
			return;
		}

		Optional<TextEditor> editor = EditorUtils.getActiveEditor(p);
		if (editor.isPresent()) {
			TextEditor textEditor = editor.get();
			String ext = textEditor.getFile().getExtension();
			if (ext != null && ext.equals("abap")) {
				String uri = session.get().toURI(textEditor.getFile());
				AbapActivationTracker tracker = session.get().clientService.getConnection().getActivationTracker();
				// Returns the cached answer immediately. The callback only schedules a refresh, so
				// the next update reads the new value from the cache.
				boolean needsActivation = uri != null && tracker.lookupActivation(uri, found -> {
					tracker.scheduleToolbarRefresh();
				});
				if (needsActivation) {
					e.getPresentation().setEnabledAndVisible(true);
				} else {
					// An .abap file that cannot be activated, or whose answer is not known yet,
					// shows the action disabled rather than hidden.
					e.getPresentation().setEnabled(false);
					e.getPresentation().setVisible(true);
				}
			} else {
				e.getPresentation().setEnabledAndVisible(false);
			}
		} else {
			e.getPresentation().setEnabledAndVisible(false);
		}
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		Optional<ClSession> session = ClSessionManager.getInstance().getFor(e.getProject());
		if (session.isPresent()) {
			Optional<TextEditor> editor = EditorUtils.getActiveEditor(e.getProject());
			if (editor.isPresent()) {
				String uri = session.get().toURI(editor.get().getFile());
				if (uri != null && !activating.contains(uri) && uri.endsWith(".abap")) {
					activating.add(uri);
					// Runs under a modal progress dialog titled with the file name. The false
					// argument makes it non-cancellable.
					ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
						try {
							// The activation request is asynchronous, so this runnable does not
							// wait for its result.
							session.get().clientService.getService(IClAbapService.class).thenAccept(service -> {
								service.activateFile(uri).thenAccept(result -> {
									if (result == IClAbapService.ActivateResult.NOT_AUTHORIZED) {
										UIUtils.runInUIAsync(() -> {
											CodeTogetherNotifier.showError(
													"To use ABAP's Activate File command remotely, you must use "
															+ "CodeTogether SAP edition for Enterprises for maximum security.",
													e.getProject());
										});
									}
								});
							});
							try {
								// A fixed 2.5 s pause keeps the dialog up and the URI in the
								// activating set, which blocks repeat clicks. The activation
								// result may arrive before or after the pause ends.
								Thread.sleep(2500L);
							} catch (InterruptedException ie) {
							}
						} finally {
							// Runs even when getService throws or the sleep is interrupted, so the
							// file can be activated again.
							activating.remove(uri);
						}
					}, "Activating " + editor.get().getFile().getName(), false,
							e.getProject());
				}
			}
		}
	}

}
