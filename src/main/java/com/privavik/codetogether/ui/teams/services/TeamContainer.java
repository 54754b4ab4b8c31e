/*
 * Lazily creates and holds one TeamManager and one TeamKeyManager for a project. isOnPremises
 * chooses the kind of key manager: OnPremTeamKeyManager for a private edge server, otherwise
 * SaaSTeamKeyManager.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.util.CodeTogetherURLService;
import com.intellij.openapi.project.Project;

/**
 * Container of the team managers, one per IntelliJ project
 */
public class TeamContainer {

  /**
   * Reads the system property first and falls back to the environment variable of the same name.
   * Only the exact text "true" turns it on.
   */
  public static final boolean FORCE_TEAM_PUBLIC_MODE = 
          "true".equals(System.getProperty("codetogether.force.public.mode",
                  System.getenv("codetogether.force.public.mode")));

  private TeamManager teamManager;
  private TeamKeyManager teamKeyManager;
  private final Project project;

  public TeamContainer(Project project) {
    this.project = project;
  }

  public synchronized TeamManager getManager() {
    if (teamManager == null) {
      teamManager = new TeamManager(this);
    }
    return teamManager;
  }

  public synchronized TeamKeyManager getKeyManager() {
    if (teamKeyManager == null) { 
      if (isOnPremises()) {
        teamKeyManager = new OnPremTeamKeyManager(this);
      } else {
        teamKeyManager = new SaaSTeamKeyManager(this);
      }
    }
    return teamKeyManager;
  }

  public Project getProject() {
    return project;
  }

  public static boolean isOnPremises() {
    // Forced public mode overrides the server check, so a SaaSTeamKeyManager is used even against
    // a private edge server.
    if (FORCE_TEAM_PUBLIC_MODE) {
      return false;
    }
    return CodeTogetherURLService.isPrivateEdgeServer();
  }

  /**
   * Always builds a new key manager, so a change in server type since the first getKeyManager call
   * takes effect.
   */
  public TeamKeyManager resetKeyManager() {
    if (isOnPremises()) {
      teamKeyManager = new OnPremTeamKeyManager(this);
    } else {
      teamKeyManager = new SaaSTeamKeyManager(this);      
    }
    return teamKeyManager;
  }

  public synchronized boolean hasTeamManager() {
    return teamManager != null;
  }

}
