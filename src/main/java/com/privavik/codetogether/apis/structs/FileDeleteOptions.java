/*
 * A single boolean option for a delete operation, false unless set.
 */
package com.privavik.codetogether.apis.structs;

public class FileDeleteOptions {
	public boolean moveToTrash;
}
