/*
 * Outbound service type that combines the outbound-API marker with the backend AV manager methods,
 * adding none of its own.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.IBackendAVManager;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

public interface IClBackendAVManager extends IClOutboundAPI, IBackendAVManager {
}
