package com.privavik.codetogether.ui.teams.model;

/**
 * An IDE client in a team, with its availability and any session it is in.
 */
public class TeamIDE extends TeamService {

  public enum TeamIDEAvailability {
    /**
     * The default status of a connected client
     */
    connected,
    /**
     * The client configured the team access to do-not-disturb (no session requests and hosting)
     */
    dnd,
    /**
     * The client configured the team access to idle (hosting only)
     */
    idle,
    /**
     * The client is the current sessions host
     */
    hosting,
    /**
     * The client is participating in a remote code editing session but can still host one as well
     */
    participant
  }

  public enum TeamIDEType {
    /**
     * getName returns a display label, which differs from the constant name, e.g. "vs code" for
     * vscode.
     */
    eclipse("eclipse"), vscode("vs code"), intellij("intelliJ");

    private String name;

    TeamIDEType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public TeamIDEType ideType;
  public TeamIDEAvailability availability;
  public TeamSessionDetails session;

  public String toString() {
    return "{" + userName + ": " + ideType + "=" + availability + "}";
  }

}
