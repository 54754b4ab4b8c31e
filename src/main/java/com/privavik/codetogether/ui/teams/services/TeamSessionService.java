/*
 * Declares a lookup from a team id to a TeamSessionsManager.
 */
package com.privavik.codetogether.ui.teams.services;

public class TeamSessionService {

	public TeamSessionsManager getTeamSessionsManager(String teamId) {
		return null;
	}

}
