package com.privavik.codetogether.ui.teams.services;

import java.util.Set;

/**
 * Settings store for team data; listeners are told about each change, with global marking roaming
 * values.
 */
public interface ITeamSettings {

  String getSystemID();

  /**
   * Returns defaultValue when the key is absent; callers here pass null to test for presence.
   */
  String getSetting(String key, String defaultValue);

  public Set<String> getSettingsNames();

  public void setSetting(String key, String value);

  /**
   * Set a global setting for the session
   * 
   * @param key
   * @param value
   * @param doNotRoam
   *          true if this value should not roam with the user ID on another system
   */
  public void setSetting(String key, String value, boolean doNotRoam);

  public void removeSetting(String key);

  public void addTeamSettingsListener(ITeamSettingsListener listener);

  public void removeTeamSettingsListener(ITeamSettingsListener listener);

  interface ITeamSettingsListener {

    public void teamSettingChanged(String key, String value, boolean global);

  }

}
