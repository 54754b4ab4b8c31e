package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;
import com.privavik.codetogether.ports.PortDetail;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Port forwarding queries sent to the other side of the session.
 */
public interface IClPortForwardingService extends IClOutboundAPI{

	/**
	 * Returns ports currently shared by all participants in this session.
	 * 
	 * @return ports currently shared by all participants in this session
	 */
	public CompletableFuture<List<PortDetail>> getSharedPorts();
	
}
