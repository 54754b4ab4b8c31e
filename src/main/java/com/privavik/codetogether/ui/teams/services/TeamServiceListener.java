/*
 * Callback that receives the whole current service list after each change.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.teams.model.TeamService;

import java.util.List;

public interface TeamServiceListener {
	void servicesChanged(List<TeamService> services);
}
