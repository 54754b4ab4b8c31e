/*
 * Groups the system ids and clients of one online user. Hashing and equality both rest on uuid(),
 * so two entries for the same user id count as the same user.
 */
package com.privavik.codetogether.ui.teams.model;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TeamOnlineUser {

  public String userId;
  public List<String> systemIds;
  public String userName;
  public List<TeamClient> clients;

  /**
   * Falls back to the first system id when userId is null, and to an empty string when there are
   * none. In that case systemIds itself must not be null.
   */
  public String uuid() {
    if (userId != null)
      return userId;
    if (systemIds.isEmpty())
      return "";
    return systemIds.get(0);
  }

  public Set<String> getUniqueClientIds() {
    // Locks the clients list while streaming it, so other writers that synchronize on the same
    // list can't change it mid-read. Duplicate client ids collapse in the set.
    synchronized (clients) {
      return clients.stream().map(c -> c.clientId).collect(Collectors.toSet());    
    }
  }

  public int hashCode() {
    return uuid().hashCode();
  }

  public boolean equals(Object ob) {
    return ob instanceof TeamOnlineUser && ob.hashCode() == hashCode();
  }

}
