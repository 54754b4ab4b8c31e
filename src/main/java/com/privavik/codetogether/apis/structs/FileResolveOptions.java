package com.privavik.codetogether.apis.structs;

/**
 * Options for resolving a file's content.
 */
public class FileResolveOptions {
	/**
	 * encoding of textual content
	 */
	public String encoding;
}
