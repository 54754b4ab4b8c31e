/*
 * Queries that a presence renderer uses: hosting and deployment mode, participants keyed by id,
 * the local participant and room, rooms, terminals, modified files, active processes and a license
 * alert.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ui.teams.services.AlertMessage;

import java.util.List;
import java.util.Map;

public interface IPresenceTreeResolver {

	boolean isHosting();

	boolean isTeamBased();

	boolean isSaaS();

	PresenceViewActions getActions();

	Map<String, Participant> getParticipants();

	/**
	 * Key into getParticipants. followOther compares it with the room driver.
	 */
	String getMyParticipantID();

	Room getMyRoom();

	boolean canGoAlone();

	List<Room> getRooms();

	List<TerminalContext> getTerminals();

	List<EditLocation> getModifiedFiles();

	List<PortDetail> getActiveProcesses();

	AlertMessage getLicenseMessage();

	boolean isPseudoAlone();

}
