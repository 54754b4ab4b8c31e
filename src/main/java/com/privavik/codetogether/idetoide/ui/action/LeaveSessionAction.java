/*
 * Action shown only while the current project has a joined session. It leaves that session by
 * closing the session's project and disposing the project if closing left it undisposed.
 */
package com.privavik.codetogether.idetoide.ui.action;

import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.ui.action.ClipboardAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.NotNull;

public class LeaveSessionAction extends ClipboardAction {

  @Override
  public void update( AnActionEvent e ) {
  	e.getPresentation().setVisible( ClSessionManager.getInstance().getFor( e.getProject() ).isPresent() );
  }

  @Override
  public void actionPerformed( @NotNull AnActionEvent event ) {
  	ClSessionManager.getInstance().getFor( event.getProject() ).ifPresent( (s) -> {
  	    // Closes s.project, the project tied to the session, which need not be the event's
  	    // project.
  	    ProjectManager.getInstance().closeProject( s.project );

  	    // When closing did not dispose the project, it is disposed explicitly inside a write
  	    // action.
  	    if( !s.project.isDisposed() ) {
  	        WriteAction.run( () -> Disposer.dispose( s.project ) );
  	    }
  	});
  }
}
