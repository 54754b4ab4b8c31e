/*
 * Receives search output by requestId: onResult carries matches with an encrypted string, and
 * onDone carries an error string.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;

public interface IClSearchInWorkspaceClient extends IClDirectIncomingAPI {

	public void onResult( int requestId, SearchInWorkspaceResult[] matches, String encrypted );
	
	public void onDone( int requestId, String error );
}
