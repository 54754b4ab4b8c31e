/*
 * Three boolean options for a copy operation, each false unless set.
 */
package com.privavik.codetogether.apis.structs;

public class FileCopyOptions {
	public boolean overwrite;
    public boolean recursive;
    public boolean openTarget;
}
