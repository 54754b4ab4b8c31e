// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.credentialStore;

/** A user name with a password. */
public final class Credentials {
	private final String userName;
	private final String password;

	public Credentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPasswordAsString() {
		return password;
	}
}
