/*
 * Outbound calls for edit control: release a lock, named by editing id and lock id, or force
 * control back to the host, which answers asynchronously with a FileEditLock.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.FileEditLock;
import com.privavik.codetogether.comms.IOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IFileEditManager extends IOutboundAPI {
	void releaseControl(String editingId, String lockId);
	CompletableFuture<FileEditLock> forceControlForHost(String editingId);
}
