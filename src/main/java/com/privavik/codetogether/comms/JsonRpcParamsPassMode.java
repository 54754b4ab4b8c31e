package com.privavik.codetogether.comms;

/**
 * How JSON-RPC params are laid out relative to method parameters.
 */
public enum JsonRpcParamsPassMode {
	/**
	 * auto detect if params should be wrapped in an array.
	 */
	AUTO,
	/**
	 * force parameters to be wrapped in an array.
	 */
	ARRAY,
	/**
	 * force top-most elements to be mapped as method parameters.
	 */
	OBJECT;
}
