// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.credentialStore;

public final class CredentialAttributesKt {
	private CredentialAttributesKt() {
	}

	/** A service name made of the subsystem and the key. */
	public static String generateServiceName(String subsystem, String key) {
		// There is no "IntelliJ Platform " prefix here, unlike IntelliJ, which puts it before the
		// subsystem.
		return subsystem + " \u2014 " + key;
	}
}
