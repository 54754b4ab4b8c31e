/*
 * Outbound event that sends the set of changed files, as DidFilesChangedParams, to the remote
 * side.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.DidFilesChangedParams;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface IFileSystemWatcherEvents extends IOutboundAPI {
	void filesChanged(DidFilesChangedParams event);
}
