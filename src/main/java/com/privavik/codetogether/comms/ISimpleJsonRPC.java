/*
 * Handles one raw message string and returns a boolean result.
 */
package com.privavik.codetogether.comms;

public interface ISimpleJsonRPC extends IJsonRPCConstants {
	boolean handle(String message);
}
