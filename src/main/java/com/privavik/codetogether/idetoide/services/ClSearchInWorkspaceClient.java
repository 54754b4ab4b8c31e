/*
 * Passes remote workspace-search callbacks to the shared RemoteSearchBinding, matched by searchId.
 * init stores the connection, which goes along with every batch of results.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClSearchInWorkspaceClient;
import com.privavik.codetogether.idetoide.search.RemoteSearchBinding;

public class ClSearchInWorkspaceClient implements IClSearchInWorkspaceClient {
    protected IClBackendConnection connection;

    @Override
    public void init(IClBackendConnection connection) {
        this.connection = connection;
    }

    @Override
    public void dispose() {}

    @Override
    public void onResult(int searchId, SearchInWorkspaceResult[] result, String encrypted) {
        // connection is null if a result arrives before init.
        RemoteSearchBinding.getInstance().fireOnResult(searchId, result, encrypted, this.connection);
    }

    @Override
    public void onDone(int searchId, String error) {
        // Only the ID and error are passed on; error may be null.
        RemoteSearchBinding.getInstance().fireOnDone(searchId, error);
    }
}
