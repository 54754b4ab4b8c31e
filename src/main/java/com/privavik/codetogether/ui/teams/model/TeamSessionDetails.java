/*
 * Describes a running session, as held in TeamIDE.session.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamSessionDetails {

  public String uuid;
  public String[] participantNames;
  public boolean onlyTeamMembers;
  public long startedAt;

}
