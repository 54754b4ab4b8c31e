package com.privavik.codetogether.ui.teams.model;

/**
 * A team client that also carries a service id. TeamIDE builds on this class.
 */
public class TeamService extends TeamClient {

  public String serviceId;

}
