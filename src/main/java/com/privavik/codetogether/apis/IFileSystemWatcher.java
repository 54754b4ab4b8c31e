/*
 * Incoming watch API. watchFileChanges returns an int id for the watch on a uri, and that same id
 * is what unwatchFileChanges takes to stop it.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.FileWatchOptions;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.io.FileNotFoundException;

public interface IFileSystemWatcher extends IIncomingAPI {
    int watchFileChanges(String uri, FileWatchOptions options) throws FileNotFoundException;
    void unwatchFileChanges(int watchId);
}
