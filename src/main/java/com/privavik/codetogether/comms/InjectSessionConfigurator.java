package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;

import jakarta.websocket.ClientEndpointConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the session routing (stickiness) header to the websocket handshake, so the backend routes
 * every connection of a session to the same node. HTTP calls of the session carry the same header.
 */
public class InjectSessionConfigurator extends ClientEndpointConfig.Configurator {

	private final String uuid;

	public InjectSessionConfigurator(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Replaces any earlier value of the header; without a uuid the request is left as it is.
	 */
	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		// The base configurator runs first, and the header is set afterwards.
		super.beforeRequest(headers);
		if (uuid == null) {
			return;
		}
		// A new list replaces any earlier values, so exactly one value is sent.
		List<String> values = new ArrayList<>();
		values.add(CodeTogetherCore.prepareStickinessHeader(uuid));
		headers.put(CodeTogetherCore.HEADER_STICKINESS, values);
	}
}
