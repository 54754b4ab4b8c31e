/*
 * watchFileChanges completes with an Integer, and unwatchFileChanges takes an int view, the same
 * type, to end watching.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.FileWatchOptions;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClFileSystemWatcher extends IClOutboundAPI {

	public CompletableFuture<Integer> watchFileChanges( String path, FileWatchOptions options );
	
	public void unwatchFileChanges( int view );
}
