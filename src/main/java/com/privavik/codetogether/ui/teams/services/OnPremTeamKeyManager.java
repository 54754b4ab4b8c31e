/*
 * Keeps team codes for a private server in the settings store, one entry per team under "team."
 * plus the team id. setTeamCode decodes a code and saves it. getTeamCode reads the stored text
 * back and decodes it again, and the team name and password both come from that decoded code.
 * Saving or leaving a team also removes that id from the inherited teamEncryption.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.util.TeamCodeService;
import com.privavik.codetogether.util.TeamCodeService.TeamCode;

import java.util.Set;
import java.util.TreeSet;

public class OnPremTeamKeyManager extends TeamKeyManager {

  private static final String PREFIX_TEAM_CODE = "team.";

  OnPremTeamKeyManager(TeamContainer teamContainer) {
    super(teamContainer);
  }

  public synchronized boolean hasTeamPassword(TeamID team) {
    String key = PREFIX_TEAM_CODE + team.teamId;
    return settings.getSetting(key, null) != null;
  }

  public synchronized void setTeamCode(String code) {
    // Decoding first means a malformed code is rejected before anything is stored. The value saved
    // is teamCode.code, keyed by teamCode.id.
    TeamCode teamCode = TeamCodeService.decode(code);
    if (teamCode == null)
      throw new IllegalArgumentException("Invalid team code provided");
    String key = PREFIX_TEAM_CODE + teamCode.id;
    settings.setSetting(key, teamCode.code);
    teamEncryption.remove(teamCode.id);
  }

  public Set<String> getTeamIDs() {
    Set<String> teams = new TreeSet<>();
    settings.getSettingsNames().forEach(setting -> {
      if (setting.startsWith(PREFIX_TEAM_CODE)) {
        // Strips the prefix, so a setting named "team.abc" yields "abc". The TreeSet keeps the ids
        // sorted and unique.
        teams.add(setting.substring(PREFIX_TEAM_CODE.length()));
      }
    });
    return teams;
  }

  public String getTeamPassword(TeamID team) {
    return getTeamCode(team).password;
  }

  public String getTeamName(TeamID team) {
    return getTeamCode(team).name;
  }

  public void leaveTeam(String teamId) {
    String key = PREFIX_TEAM_CODE + teamId;
    settings.removeSetting(key);
    teamEncryption.remove(teamId);
  }

  /**
   * Throws IllegalArgumentException in two cases: when no code is stored for the team, and when
   * the stored text no longer decodes.
   */
  public TeamCode getTeamCode(TeamID team) {
    String key = PREFIX_TEAM_CODE + team.teamId;
    String codeTxt = settings.getSetting(key, null);
    if (codeTxt == null)
      throw new IllegalArgumentException("Team must be registered first");
    TeamCode code = TeamCodeService.decode(codeTxt);
    if (code == null)
      throw new IllegalArgumentException("Team code that was registered is invalid");
    return code;
  }

}
