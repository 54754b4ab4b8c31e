/*
 * A single overwrite flag for a move operation, false unless set.
 */
package com.privavik.codetogether.apis.structs;

public class FileMoveOptions {
	public boolean overwrite;
}
