/*
 * Holds the permission choices for a shared session: who may edit, drive and run, how join
 * requests are authorized, whether the session is team only, and the join cursor mode. Every field
 * is set only in the constructor and read through accessors, since no setters exist.
 */
package com.privavik.codetogether.ui;

import com.privavik.codetogether.apis.structs.JoinCursorMode;

public class SessionPermissions {

	private EditMode edit;
	private DriveMode drive;
	private RunMode run;
	private AuthorizeMode authorize;
	private boolean teamOnlySession;
	private JoinCursorMode cursorMode;
	
	public SessionPermissions(SessionPermissions.EditMode edit, SessionPermissions.DriveMode drive,
			SessionPermissions.RunMode run, SessionPermissions.AuthorizeMode authorize, 
			boolean teamSession, JoinCursorMode cursorMode) {
		this.edit = edit;
		this.drive = drive;
		this.run = run;
		this.authorize = authorize;
		// The parameter named teamSession is stored as teamOnlySession.
		this.teamOnlySession = teamSession;
		this.cursorMode = cursorMode;
	}
	
	public static enum EditMode {
		HOST_ONLY,
		TEAM_ONLY,
		ALL_PARTICIPANTS
	}
	
	public static enum DriveMode {
		SMART_MODE(0),
		EXPLICIT_MODE(1),
		HOST_ONLY(2);
		
		/**
		 * toNumeric returns this explicit number, not the ordinal; they match now (HOST_ONLY gives
		 * 2), but reordering the constants would not change what is serialized.
		 */
		private int serializedValue;
		
		private DriveMode(int serializedValue) {
			this.serializedValue = serializedValue;
		}
		
		public int toNumeric() {
			return serializedValue;
		}
	}
	
	public static enum RunMode {
		HOST_ONLY,
		TEAM_ONLY,
		ALL_PARTICIPANTS
	}
	
	public static enum AuthorizeMode {
		AUTHORIZE_PROMPT,
		AUTHORIZE_AUTOMATIC
	}

	public EditMode edit() {
		return edit;
	}

	public DriveMode drive() {
		return drive;
	}

	public RunMode run() {
		return run;
	}
	
	public AuthorizeMode authorize() {
		return authorize;
	}
	
	public boolean isTeamOnlySession() {
		return teamOnlySession;
	}
	
	public JoinCursorMode cursorMode() {
		return cursorMode;
	}

	
}
