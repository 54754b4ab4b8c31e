/*
 * Holds an array of file URI strings as one payload.
 */
package com.privavik.codetogether.apis.structs;

public class FileRevisions {
	public String[] uris;
}
