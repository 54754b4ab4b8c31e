/*
 * Two encoding strings for a content update, both null unless set.
 */
package com.privavik.codetogether.apis.structs;

public class FileUpdateContentOptions {
	public String encoding;
	public String overwriteEncoding;
}
