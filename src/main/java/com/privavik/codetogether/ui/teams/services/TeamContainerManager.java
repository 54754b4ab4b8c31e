/*
 * Keeps one process-wide map from each project to its TeamContainer, creating the container the
 * first time a project is requested.
 */
package com.privavik.codetogether.ui.teams.services;

import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TeamContainerManager {

  Map<Project, TeamContainer> teamContainers = new HashMap<>();
  private static TeamContainerManager instance = new TeamContainerManager();

  private TeamContainerManager() {
  }

  public static TeamContainerManager getInstance() {
    return instance;
  }

  public synchronized TeamContainer getFor(Project project) {
    TeamContainer teamContainer = teamContainers.get(project);
    if (teamContainer == null) {
      teamContainer = new TeamContainer(project);
      // This class never removes entries, so each container lives as long as the singleton.
      teamContainers.put(project, teamContainer);
    }
    return teamContainer;
  }

  public Collection<TeamContainer> getContainers() {
    // Returns the map's live values view, not a copy.
    return teamContainers.values();
  }

}
