package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

/**
 * File content and isDirty marker
 */
public class FileResolvedContent {
	/**
	 * Content is compressed or encrypted when the matching flags are set.
	 */
	public String content;

	public FileStat stat;

	public boolean compressed;
	
	public RevisionId revision;
	
	public boolean encrypted;

	/**
	 * current selection
	 */
	public Range selection;
	
	/**
	 * indicates whether doc is dirty or not
	 */
	public boolean dirty;
	
	/**
	 * additional document capabilities
	 */
	public String[] capabilities;
}
