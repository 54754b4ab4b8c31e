package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

/**
 * Client side room location broadcast service.
 * 
 *
 */
public interface IClRoomBroadcaster extends IClOutboundAPI {

}
