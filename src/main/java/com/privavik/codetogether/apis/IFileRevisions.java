/*
 * Incoming API that returns, asynchronously, the array of revisions selected by a FileRevisions
 * query.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.FileRevision;
import com.privavik.codetogether.apis.structs.FileRevisions;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface IFileRevisions extends IIncomingAPI {
	CompletableFuture<FileRevision[]> getRevisions(FileRevisions params);
}
