/*
 * Decides whether a port-forwarding connection may be set up by checking a token against the
 * backend connection passed to init; dispose drops that connection.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IPortForwardingConnectionSetupEvents;

import java.util.concurrent.CompletableFuture;

public class PortForwardingConnectionSetupService implements IPortForwardingConnectionSetupEvents {

    private IBackendConnection connection;

    @Override
    public void init(IBackendConnection connection) {
        this.connection = connection;
    }

    @Override
    public void dispose() {
        this.connection = null;
    }

    @Override
    public CompletableFuture<Boolean> allowFwdConnectionFrom(String token) {
        try {
            if (token == null)
                return CompletableFuture.completedFuture(false);
            // The token is accepted only when it decrypts to exactly the connection's session team
            // key; a null result or any mismatch falls through to false.
            String decryptedToken = connection.decrypt(token, false);
            if (decryptedToken != null && decryptedToken.equals(connection.getSessionTeamKey()))
                return CompletableFuture.completedFuture(true);
        } catch (Exception e) {
            // Any exception is logged and answered with false, including the one raised when no
            // connection is set before init or after dispose.
            CodeTogetherCore.log(e);
        }
        return CompletableFuture.completedFuture(false);
    }

}
