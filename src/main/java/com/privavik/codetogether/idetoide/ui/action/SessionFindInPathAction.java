/*
 * Routes Find in Path into a session-specific search dialog when the current project belongs to a
 * collaboration session, and otherwise falls back to the inherited platform behaviour.
 * actionPerformed looks up the session for the event's project. If one exists, it clones the
 * project find model and turns replace off. initModel then seeds the directory and search text
 * from the data context, and showFindDialog hands the model to SessionFindUIHelper. update keeps
 * the inherited enablement and only relabels the action when the version check passes.
 */
package com.privavik.codetogether.idetoide.ui.action;

import com.privavik.codetogether.idetoide.search.SessionFindUIHelper;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.IntelliJVersion;
import com.intellij.find.FindManager;
import com.intellij.find.FindModel;
import com.intellij.find.actions.FindInPathAction;
import com.intellij.find.impl.FindInProjectUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SessionFindInPathAction extends FindInPathAction {

	public SessionFindInPathAction() {
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		DataContext dataContext = e.getDataContext();
		Project project = e.getData(CommonDataKeys.PROJECT);
		if (project != null) {
			ClSession session = ClSessionManager.getInstance().getFor(project).orElse(null);
			if (session != null) {
				FindManager findManager = FindManager.getInstance(project);
				// Works on a clone so that directory and text changes made below do not alter the
				// project-wide model held by FindManager.
				FindModel findModel = findManager.getFindInProjectModel().clone();
				findModel.setReplaceState(false);
				initModel(findModel, session, dataContext);
				// An empty OK handler is passed, and the return skips the inherited dialog
				// entirely.
				showFindDialog(findModel, session, project, () -> {});
				return;
			}
		}
		// Reached when the event has no project or the project has no session.
		super.actionPerformed(e);
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		super.update(e);

		if (IntelliJVersion.isOrGreaterThan(211,0,0,2021, 0, 0)) {
			Presentation presentation = e.getPresentation();
			presentation.setText("Find in Files...");
		}
	}

	private void initModel(@NotNull FindModel findModel, ClSession session, @NotNull DataContext dataContext) {
		// Fills the directory from the data context first, so the session prefix can be stripped
		// from it below.
		FindInProjectUtil.setDirectoryName(findModel, dataContext);

		String directoryName = findModel.getDirectoryName();
		if(directoryName != null) {
			// Directory paths in a session start with a slash plus the session uuid; with uuid
			// abc, "/abc/src/main" becomes "/src/main", while paths without the prefix are left as
			// they are.
			String sessionPathPrefix = "/" + session.uuid;
			if(directoryName.startsWith(sessionPathPrefix)) {
				directoryName = directoryName.substring(sessionPathPrefix.length());
				findModel.setDirectoryName(directoryName);
			}
		}

		// Predefined text takes priority; only when it is absent is the search string derived from
		// the data context.
		String text = PlatformDataKeys.PREDEFINED_TEXT.getData(dataContext);
		if (text != null) {
			FindModel.initStringToFind(findModel, text);
		} else {
			FindInProjectUtil.initStringToFindFromDataContext(findModel, dataContext);
		}
	}

	private void showFindDialog(@NotNull FindModel model, @NotNull ClSession session, Project project, @NotNull Runnable okHandler) {
		SessionFindUIHelper myHelper = new SessionFindUIHelper(session, project, model, okHandler);
		myHelper.setModel(model);
		myHelper.setOkHandler(okHandler);
		myHelper.showUI();
	}
}
