/*
 * Holds an array of ignored entries for a file watch.
 */
package com.privavik.codetogether.apis.structs;

public class FileWatchOptions {
	public String[] ignored;
}
