// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Credentials by service name, kept in memory only (they do not survive the process). */
public class PasswordSafe {
	private static final PasswordSafe INSTANCE = new PasswordSafe();

	private final Map<String, Credentials> store = new ConcurrentHashMap<>();

	public static PasswordSafe getInstance() {
		return INSTANCE;
	}

	public Credentials get(CredentialAttributes attributes) {
		return store.get(attributes.getServiceName());
	}

	/** Null credentials remove the stored ones. */
	public void set(CredentialAttributes attributes, Credentials credentials) {
		if (credentials == null) {
			store.remove(attributes.getServiceName());
		} else {
			store.put(attributes.getServiceName(), credentials);
		}
	}
}
