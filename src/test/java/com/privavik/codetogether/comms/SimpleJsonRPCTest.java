package com.privavik.codetogether.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A JSON-RPC request made through the proxy's interface, answered by a service on the other end, wired as
 * BrowserAVChannel wires its two sides: each side's sendMessage hands the text to the other's handle.
 */
class SimpleJsonRPCTest {

	public interface ICalculator {
		CompletableFuture<Integer> add(int a, int b);

		CompletableFuture<String> echo(String text);

		CompletableFuture<String> fail(String reason);

		void notifyChanged(String what);
	}

	static class Calculator implements ICalculator {
		final List<String> notified = new ArrayList<>();

		public CompletableFuture<Integer> add(int a, int b) {
			return CompletableFuture.completedFuture(a + b);
		}

		public CompletableFuture<String> echo(String text) {
			return CompletableFuture.completedFuture(text);
		}

		public CompletableFuture<String> fail(String reason) {
			throw new IllegalStateException(reason);
		}

		public void notifyChanged(String what) {
			notified.add(what);
		}
	}

	private final Calculator calculator = new Calculator();
	private final List<String> sentToService = new ArrayList<>();
	private SimpleJsonRPCProxy proxy;
	/**
	 * Replies go to proxy, which connect() assigns before anything is sent, so the field cannot be
	 * final.
	 */
	private final SimpleJsonRPCService service = new SimpleJsonRPCService(calculator, ICalculator.class) {
		@Override
		protected void sendMessage(String message) {
			proxy.handle(message);
		}
	};
	private int requestId;

	private ICalculator connect() {
		proxy = new SimpleJsonRPCProxy(ICalculator.class) {
			@Override
			protected int nextRequestID() {
				// Ids run 0, 1, 2… from a fresh counter in each test, since every test gets its
				// own instance.
				return requestId++;
			}

			@Override
			protected void sendMessage(String message) {
				sentToService.add(message);
				service.handle(message);
			}
		};
		return (ICalculator) proxy.getProxy();
	}

	@Test
	void requestIsAnsweredByTheService() throws Exception {
		ICalculator remote = connect();
		assertEquals(5, remote.add(2, 3).get(5, TimeUnit.SECONDS));
		// a single parameter goes bare, not wrapped in an array
		assertEquals("hi", remote.echo("hi").get(5, TimeUnit.SECONDS));
		// Message 1 is the echo request; message 0 was add.
		assertTrue(sentToService.get(1).contains("\"params\":\"hi\""), sentToService.get(1));
	}

	@Test
	void serviceExceptionCompletesTheCallerExceptionally() {
		ICalculator remote = connect();
		ExecutionException failure = assertThrows(ExecutionException.class,
				() -> remote.fail("boom").get(5, TimeUnit.SECONDS));
		assertTrue(failure.getCause().getMessage().contains("boom"), failure.getCause().getMessage());
	}

	@Test
	void voidCallsReachTheServiceAndTheirReplyIsConsumed() {
		ICalculator remote = connect();
		remote.notifyChanged("files");
		// Checked right after the call with no wait, so the service must have run before
		// notifyChanged returned.
		assertEquals(List.of("files"), calculator.notified);
	}

	@Test
	void messagesThatAreNotForTheServiceAreLeftToOthers() {
		connect();
		// a reply (no method) and an unknown method are not consumed
		assertFalse(service.handle("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":1}"));
		assertFalse(service.handle("{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"unknown\",\"params\":[]}"));
		// a reply to no outstanding request is not consumed by the proxy either
		assertFalse(proxy.handle("{\"jsonrpc\":\"2.0\",\"id\":99,\"result\":1}"));
	}
}
