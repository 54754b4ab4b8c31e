/*
 * Field-name constants for team JSON-RPC messages, adding message, response, type, team, client,
 * action and auth-data keys to the inherited JSON-RPC constants.
 */
package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.comms.IJsonRPCConstants;

public interface ITeamConstants extends IJsonRPCConstants {

    public static final String MESSAGE = "message";

    public static final String RESPONSE = "response";

    public static final String TYPE = "type";

    public static final String TEAM_ID = "teamId";

    public static final String TEAM_IDS = "teamId";

    public static final String CLIENT_ID = "clientId";

    public static final String ACTION = "action";

    public static final String AUTH_DATA = "authData";

}
