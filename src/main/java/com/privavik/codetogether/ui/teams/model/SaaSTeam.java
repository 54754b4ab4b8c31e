/*
 * Holds one hosted team's data as plain public fields. SaaSTeamKeyManager stores these objects by
 * id and reads the team name from name and the team password from passkey.
 */
package com.privavik.codetogether.ui.teams.model;

import java.util.Map;

public class SaaSTeam {

  public static final String STATUS_ACTIVE = "active";
  public static final String STATUS_INACTIVE = "inactive";

  public static final String ROLE_USER = "user";
  public static final String ROLE_ADMIN = "admin";

  public static final String ACTION_RENEW = "renew";
  public static final String ACTION_MANAGE_MEMBERS = "manage_members";
  public static final String ACTION_INVITE_URL = "invite_url";

  public String id;
  public String name;
  public String alert;
  public String expires;
  public String status;
  public Map<String, String> actions;
  public String type;
  public String passkey;
  public String role;

}
