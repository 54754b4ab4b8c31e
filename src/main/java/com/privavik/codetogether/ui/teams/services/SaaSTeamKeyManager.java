/*
 * Holds the hosted teams in memory, keyed by id. setTeams replaces the whole map, and name and
 * password lookups go through getSaaSTeam.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.teams.model.SaaSTeam;
import com.privavik.codetogether.ui.teams.model.TeamID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SaaSTeamKeyManager extends TeamKeyManager {

  private Map<String, SaaSTeam> teams = new HashMap<>();

  SaaSTeamKeyManager(TeamContainer teamContainer) {
    super(teamContainer);
  }

  public synchronized void setTeams(Collection<SaaSTeam> teams) {
    this.teams.clear();
    // If two teams share an id, the later one overwrites the earlier.
    teams.forEach(t -> this.teams.put(t.id, t));
  }

  public Set<String> getTeamIDs() {
    // Returns the map's live key set, so it reflects later setTeams calls.
    return teams.keySet();
  }

  public synchronized boolean hasTeamPassword(TeamID team) {
    return teams.containsKey(team.teamId);
  }

  public String getTeamPassword(TeamID team) {
    return getSaaSTeam(team).passkey;
  }

  public String getTeamName(TeamID team) {
    return getSaaSTeam(team).name;
  }

  public SaaSTeam getSaaSTeam(TeamID teamID) {
    // Throws rather than returning null, so callers must check hasTeamPassword first.
    SaaSTeam team = teams.get(teamID.teamId);
    if (team == null)
      throw new IllegalArgumentException("Team must be registered first");
    return team;
  }

}
