/*
 * Request data that authorizeCommunication sends to another IDE client.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamAuthorizationRequest {

  public String code;
  public String ssoName;
  public TeamIDE team;

}
