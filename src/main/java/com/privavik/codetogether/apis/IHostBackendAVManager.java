/*
 * Host-side outbound AV manager that adds starting and ending a meeting, each with a config
 * string.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IOutboundAPI;

public interface IHostBackendAVManager extends IBackendAVManager, IOutboundAPI {

    void startMeeting(String config);

    void endMeeting(String config);
}
