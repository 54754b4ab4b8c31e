/*
 * Contract for handling one parsed JSON message from a remote team client, returning a boolean.
 */
package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.google.gson.JsonObject;

public interface ITeamJsonRPCHandler extends ITeamConstants {
	public boolean handle(TeamClient remoteClient, JsonObject message);
}
