package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.services.ConsoleService;

import java.util.concurrent.CompletableFuture;

public interface IConsoleService extends IIncomingAPI {

	CompletableFuture<String> getConsolesContext();

	/**
	 * The message is sent to the given console once the future passed in completes.
	 */
	void sendMessage(String consoleId, CompletableFuture<ConsoleService.ConsoleMessage> messageFuture);
}
