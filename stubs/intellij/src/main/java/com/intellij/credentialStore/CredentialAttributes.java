// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.credentialStore;

/** Names the place credentials are stored under. */
public final class CredentialAttributes {
	private final String serviceName;
	private final String userName;

	public CredentialAttributes(String serviceName) {
		this(serviceName, null);
	}

	public CredentialAttributes(String serviceName, String userName) {
		this.serviceName = serviceName;
		this.userName = userName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getUserName() {
		return userName;
	}
}
