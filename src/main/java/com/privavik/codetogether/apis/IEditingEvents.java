package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.comms.IOutboundAPI;

/**
 * Outbound notices of editor actions, each naming the file or path it concerns.
 */
public interface IEditingEvents extends IOutboundAPI {
	void saved(String file);
	void formatted(String file);
	void closed(String uri, String authorId);
	void closedAndReverted(String uri, String authorId);
	/**
	 * Sends the patch that moves the document from fromRev to toRev, together with the id of its
	 * author.
	 */
	void patched(String uri, RevisionId fromRev, RevisionId toRev, String patch, String authorId);
}
