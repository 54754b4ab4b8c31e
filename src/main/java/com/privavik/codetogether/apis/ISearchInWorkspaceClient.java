/*
 * Sends outbound callbacks keyed by the same int searchID that ISearchInWorkspaceServer.search and
 * cancel take.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface ISearchInWorkspaceClient extends IOutboundAPI {

	void onResult(int searchID, SearchInWorkspaceResult[] results, String encrypted);
	
	void onDone(int searchID, String error);
}
