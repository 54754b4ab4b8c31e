/*
 * Operations on the AV tab: an asynchronous enabled check, an asynchronous URL for the tab for a
 * given wsid, and one-way sends of messages and activity.
 */
package com.privavik.codetogether.apis;

import java.util.concurrent.CompletableFuture;

public interface IBackendAVManager {

    CompletableFuture<Boolean> isEnabled();

    CompletableFuture<String> getMyURLForAVTab(String wsid);

    void sendMessageToAVTab(String message);

    void sendActivity(String activity);
}
