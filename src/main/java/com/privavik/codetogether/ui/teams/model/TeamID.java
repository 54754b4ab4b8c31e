/*
 * Wraps a team id. toString puts the id in braces, so "abc" prints as "{abc}".
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamID {

  public String teamId;

  public TeamID() {

  }

  public TeamID(String teamId) {
    this.teamId = teamId;
  }

  public String toString() {
    return "{" + teamId + "}";
  }

}
