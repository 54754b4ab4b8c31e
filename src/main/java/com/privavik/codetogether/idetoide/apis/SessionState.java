/*
 * Named session states, each tied to a unique int code.
 */
package com.privavik.codetogether.idetoide.apis;

public enum SessionState {
	STARTED(0), ENDED(1), HOST_RECONNECTING(2), CONNECTED(3), CONNECTING(4);

	private int state;

	private SessionState(int state) {
		this.state = state;
	}

	/**
	 * Scans values(): byValue(3) returns CONNECTED, and any unmatched code such as 5 returns null.
	 */
	public static SessionState byValue(int state) {
		for (SessionState ss : values()) {
			if (ss.state == state) {
				return ss;
			}
		}
		return null;
	}
}
