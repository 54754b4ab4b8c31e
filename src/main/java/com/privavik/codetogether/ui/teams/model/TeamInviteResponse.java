/*
 * Reply to sendInviteToMySession that says whether the invitee accepted.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamInviteResponse {

  public boolean accepted;

}
