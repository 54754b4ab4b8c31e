package com.privavik.codetogether.apis.structs;

/**
 * Type values are 0 to 2 as defined below.
 */
public class FileChange {

	public static final int UPDATED = 0;
	public static final int ADDED = 1;
	public static final int DELETED = 2;

	/**
	 * one of UPDATED, ADDED, DELETED
	 */
	public int type;

	/**
	 * The file's URI.
	 */
	public String uri;
}
