package com.privavik.codetogether.ui.teams.model;

/**
 * Notification event that the user has changed its display settings and needs to pass on to clients
 */
public class TeamMyDataChanged {

  /** New name that is being requested to use */
  public String newName = "";

  /** Whether the user's teams have changed */
  public boolean teamsChanged = false;

}
