// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the free plan — the only plan this server has. It sells nothing, answers nothing as paid and applies the
// limits the client code names, through the calls the client already handles.
package com.privavik.relayserver;

/**
 * A signed-out host's session lasts 45 minutes and takes one guest; a signed-in host's lasts 60 minutes and takes
 * three guests ({@code services/PresenceService.java}, {@code idetoide/session/ClSession.java}). The numbers are fixed:
 * no setting, environment variable, date or start option changes them.
 */
final class FreePlan {

	static final long ANONYMOUS_LIMIT_SECONDS = 45 * 60;
	static final long REGISTERED_LIMIT_SECONDS = 60 * 60;

	static final int ANONYMOUS_GUESTS = 1;
	static final int REGISTERED_GUESTS = 3;

	/** {@code JoinResult.MAX_CLIENTS} and its reasons. */
	static final int MAX_CLIENTS = 3;
	static final int MAX_REASON_ANONYMOUS = 1;
	static final int MAX_REASON_REGISTERED = 2;

	/** Seconds before the end at which {@code timeLimitWarningV2} is sent, largest first. */
	static final int[] WARNINGS = { 600, 300, 60, 30 };

	/** The alert every licence request gets. */
	static final String LICENCE_REFUSAL = "This server is on the free plan: it grants no licence.";

	private FreePlan() {
	}

	static long limitSeconds(boolean registered) {
		return registered ? REGISTERED_LIMIT_SECONDS : ANONYMOUS_LIMIT_SECONDS;
	}

	static int guests(boolean registered) {
		return registered ? REGISTERED_GUESTS : ANONYMOUS_GUESTS;
	}

	/** The {@code limit} argument of {@code timeLimitWarningV2}: the clients test it for "anonymous". */
	static String limitName(boolean registered) {
		return registered ? "registered" : "anonymous";
	}

	/** The licence-state text the clients show beside the warning. */
	static String warningText(boolean registered) {
		return "Free plan: this session ends after " + limitSeconds(registered) / 60 + " minutes.";
	}

	/** The presence call that ends the session at the limit. */
	static String limitReachedMethod(boolean registered) {
		return registered ? "registeredTimelimitReached" : "anonymousTimelimitReached";
	}
}
