/*
 * Incoming upload API. create takes a destination and its total length, and appendData sends a
 * byte chunk at an int offset for an upload id, answering asynchronously with a Long.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface IFileUploadService extends IIncomingAPI {
	CompletableFuture<Void> create(String destination, long length);
	CompletableFuture<Long> appendData(String uploadId, int offset, byte[] data);
}
