/*
 * File or directory metadata; children nests further FileStat entries, and size is a nullable
 * Long.
 */
package com.privavik.codetogether.apis.structs;

public class FileStat {
	public boolean isDirectory;

	public boolean readonly = false;

	public Long size;
	
	public long lastModification;

	public FileStat[] children;

	public String uri;
}
