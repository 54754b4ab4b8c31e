package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.services.ConsoleService;

import java.util.concurrent.CompletableFuture;

public interface IConsoleService extends IIncomingAPI {

	CompletableFuture<String> getConsolesContext();

	/**
	 * The reply is delivered by completing the future passed in, not by a return value.
	 */
	void sendMessage(String content, CompletableFuture<ConsoleService.ConsoleMessage> response);
}
