/*
 * Carries what a client needs to reach a session. The join-session and host-session responses
 * extend it with a success flag.
 */
package com.privavik.codetogether.ui.teams.model;

import com.privavik.codetogether.apis.structs.ParticipantPermissions;

public class SessionAccessDetails {

  public String sessionTeamKey;
  public String wsURL;
  public String inviteURL;
  public ParticipantPermissions permissions;
  public int cursorMode;
  public String password;

}
