/*
 * Host-side AV callbacks, received as an incoming API, that add nothing to IBackendAVEvents.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

public interface IHostBackendAVEvents extends IBackendAVEvents, IIncomingAPI {

}
