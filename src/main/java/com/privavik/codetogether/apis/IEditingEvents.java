package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.comms.IOutboundAPI;

/**
 * Outbound notices of editor actions, each naming the file or path it concerns.
 */
public interface IEditingEvents extends IOutboundAPI {
	void saved(String file);
	void formatted(String file);
	void closed(String file, String contents);
	void closedAndReverted(String path, String encoding);
	/**
	 * Sends the new revision id and the acknowledged revision id together with a checksum and the
	 * full contents.
	 */
	void patched(String path, RevisionId revId, RevisionId ackRevisionId, String checksum, String contents);
}
