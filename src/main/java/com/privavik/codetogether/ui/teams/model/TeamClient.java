/*
 * Describes one connected client of a team. It inherits teamId from TeamID, and TeamService
 * extends it.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamClient extends TeamID {

  public enum TeamClientType {
    browser, ide;
  }

  public TeamClientType clientType;
  public String userId;
  public String userName;
  public String systemId;
  public String clientId;
  public String version;

}
