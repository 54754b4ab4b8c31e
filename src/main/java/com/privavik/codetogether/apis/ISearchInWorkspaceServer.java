/*
 * Receives incoming full-text search requests, where the caller supplies the int searchID that
 * cancel and the client callbacks reuse. Services binds it to SearchInWorkspaceService.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.SearchInWorkspaceOptions;
import com.privavik.codetogether.comms.IIncomingAPI;

public interface ISearchInWorkspaceServer extends IIncomingAPI {

	public void search(String query, String[] rootUris, int searchID, SearchInWorkspaceOptions options);
	
	public void cancel(int searchID);
}
