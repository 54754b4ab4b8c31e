/*
 * Incoming search that finds paths matching a value under the given options and returns them
 * asynchronously as a string array.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.FileSearchOptions;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface IFileSearchService extends IIncomingAPI {
    CompletableFuture<String[]> find(String value, FileSearchOptions options);
}
