/*
 * Reply to requestStartSession: session access details plus a success flag.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamRequestHostSessionResponse extends SessionAccessDetails {

  public boolean success;

}
