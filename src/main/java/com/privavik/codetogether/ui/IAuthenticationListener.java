/*
 * Callbacks for authentication state changes and for pro detection.
 */
package com.privavik.codetogether.ui;

public interface IAuthenticationListener {
	void authenticationChanged(boolean authenticated);
	void proDetected();
}
