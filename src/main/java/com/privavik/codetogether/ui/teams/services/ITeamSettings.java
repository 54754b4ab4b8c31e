package com.privavik.codetogether.ui.teams.services;

import java.util.Set;

/**
 * Settings store for team data; listeners are told about each change, with localEvent marking
 * changes made on this client.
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
   * @param localEvent
   *          true if the change was made on this client, false if it came from another client
   */
  public void setSetting(String key, String value, boolean localEvent);

  public void removeSetting(String key);

  public void addTeamSettingsListener(ITeamSettingsListener listener);

  public void removeTeamSettingsListener(ITeamSettingsListener listener);

  interface ITeamSettingsListener {

    public void teamSettingChanged(String key, String value, boolean localEvent);

  }

}
