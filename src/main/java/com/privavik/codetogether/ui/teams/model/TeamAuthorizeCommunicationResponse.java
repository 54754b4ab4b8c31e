/*
 * Reply to authorizeCommunication, carrying a public key and a success flag.
 */
package com.privavik.codetogether.ui.teams.model;

public class TeamAuthorizeCommunicationResponse {

  public String publicKey;
  public boolean success;

}
