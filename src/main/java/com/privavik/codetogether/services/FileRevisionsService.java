/*
 * Reports the current revision for each requested URI, taken from the shared RevisionManager, as
 * an already completed future. Output order matches the input URIs.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileRevisions;
import com.privavik.codetogether.apis.structs.FileRevision;
import com.privavik.codetogether.apis.structs.FileRevisions;
import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.util.RevisionManager;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public class FileRevisionsService implements IFileRevisions {

	@Override
	public void init(IBackendConnection connection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public CompletableFuture<FileRevision[]> getRevisions(FileRevisions revisions) {
		// A null request or null URI array yields an empty array, not null.
		if (revisions != null && revisions.uris != null) {
			return CompletableFuture.completedFuture(Arrays.stream(revisions.uris).map(next -> {
				// Each result pairs the URI with whatever revision the manager holds for it at
				// this moment.
				RevisionId revision = RevisionManager.INSTANCE.current(next);
				FileRevision result = new FileRevision();
				result.uri = next;
				result.revision = revision;
				return result;
			}).toArray(size -> new FileRevision[size]));
		} else {
			return CompletableFuture.completedFuture(new FileRevision[0]);
		}

	}

}
