package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.teams.comms.TeamEncrypt;
import com.privavik.codetogether.ui.teams.model.SessionAccessDetails;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizationRequest;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizeCommunicationResponse;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamInviteResponse;
import com.privavik.codetogether.ui.teams.model.TeamJoinSessionResponse;
import com.privavik.codetogether.ui.teams.model.TeamMyDataChanged;
import com.privavik.codetogether.ui.teams.model.TeamRequestHostSessionResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Team messages exchanged between clients; methods marked TeamEncrypt are sent encrypted.
 */
public interface ITeamSessionsService {

  /**
   * Why an authorization is being requested.
   */
  enum ReasonToAuthorize {
    join_session, access_history, invite, setup
  }

  /**
   * The client is trying to verify the asked password with other clients - encrypted
   * @param toClient
   * @param authRequest
   * @param publicKey
   */
  @TeamEncrypt
  public CompletableFuture<TeamAuthorizeCommunicationResponse> authorizeCommunication(
      TeamIDE toClient, TeamAuthorizationRequest authRequest, String publicKey);
  
  /**
   * Withdraws an earlier authorizeCommunication request.
   */
  @TeamEncrypt
  public void revokeAuthorizeCommunicationRequest(TeamClient toClient, TeamIDE fromClient);

  /**
   * The client has access to a team but needs to join to a team session
   * @param toClient
   * @param fromClient
   */
  public CompletableFuture<TeamJoinSessionResponse> requestJoinSession(TeamIDE toClient, TeamClient fromClient);

  /**
   * The client has access to a team but needs to join to a team session. In this case it was prompted by an invitation URL
   * @param host
   * @param fromClient
   * @param invitePath
   */
  public CompletableFuture<TeamJoinSessionResponse> requestJoinSession(TeamIDE host, TeamClient fromClient, String invitePath);

  /**
   * The client requested to be the host of the session.
   */
  public CompletableFuture<TeamRequestHostSessionResponse> requestStartSession(TeamIDE host, TeamClient fromClient);

  /**
   * The client is inviting someone to join a session
   */
  public CompletableFuture<TeamInviteResponse> sendInviteToMySession(TeamClient invitee, TeamIDE from,
      SessionAccessDetails options);

  /**
   * Revoke an invite for an invitee
   * @param toClient
   * @param fromThis
   */
  public void revokeInviteToMySession(TeamClient toClient, TeamIDE fromThis);

  /**
   * Revoke a request to join a session that fromClient sent to toClient
   * @param toClient
   * @param fromClient
   */
  public void revokeRequestSession(TeamClient toClient, TeamIDE fromClient);

  /**
   * The settings for the user have changed, either with the "newName" or with
   * "teamsChanged" indicating that the user's teams changed
   * 
   * @param toClient
   * @param fromClient
   * @param change
   */
  public void notifyMyDataChanged(TeamClient toClient, TeamClient fromClient, TeamMyDataChanged change);

}
