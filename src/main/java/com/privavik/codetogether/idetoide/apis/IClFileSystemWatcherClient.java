/*
 * Receives file-change notifications, one DidFilesChangedParams struct per call.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.DidFilesChangedParams;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

public interface IClFileSystemWatcherClient extends IClIncomingAPI {

	public void onDidFilesChanged( DidFilesChangedParams params );
}
