/*
 * Options for creating a file: a content string, its encoding, and two flags.
 */
package com.privavik.codetogether.apis.structs;

public class FileCreateOptions {
	public boolean compressed;
	
	public boolean encrypted;
	
	public String content;
	
	public String encoding;
}
