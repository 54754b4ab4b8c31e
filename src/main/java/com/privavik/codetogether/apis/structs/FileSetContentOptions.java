package com.privavik.codetogether.apis.structs;

/**
 * Flags tell how the content being set is encoded.
 */
public class FileSetContentOptions {

	/**
	 * encoding comes as id (e.g. 'utf8')
	 */
	public String encoding;
	
	public boolean compressed;
	
	public boolean encrypted;
	
}
