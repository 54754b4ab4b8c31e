/*
 * Reply to requestJoinSession: session access details plus a success flag.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamJoinSessionResponse extends SessionAccessDetails {

  public boolean success;

}
