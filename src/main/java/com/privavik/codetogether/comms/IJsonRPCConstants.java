/*
 * Holds the same JSON key names and protocol version as IJsonRPC, without a handle method, so
 * types such as ISimpleJsonRPC can share them.
 */
package com.privavik.codetogether.comms;

public interface IJsonRPCConstants {
	public static final String PARAMS = "params";
	public static final String METHOD = "method";
	public static final String JSONRPC = "jsonrpc";
	/**
	 * Names the id field both in a JSON-RPC message and in its envelope, where it carries the
	 * service id.
	 */
	public static final String ID = "id";
	public static final String ERROR = "error";
	public static final String ERROR_MESSAGE = "message";
	public static final String ERROR_CODE = "code";
	public static final String DATA = "data";
	public static final String CONTENT = "content";
	public static final String KIND = "kind";
	public static final String RESULT = "result";
	public static final String VERSION = "2.0";
	public static final String PATH = "path";
	public static final String GENERIC = "generic";

	public static final String PARTICIPANT = "participant";
	public static final String SESSION = "session";
	public static final String SERVICE = "service";
}
