/*
 * Callbacks for the AV browser tab connecting and disconnecting, for messages it sends, and for
 * activity strings.
 */
package com.privavik.codetogether.apis;

public interface IBackendAVEvents {

    void onBrowserConnected();

    void onBrowserDisconnected();

    void onMessageFromAVTab(String message);

    void onActivity(String activity);
}
