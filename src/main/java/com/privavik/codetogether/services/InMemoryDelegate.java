/*
 * Holds exactly one file in memory: the content string and its modification time are the only
 * state, and every uri argument refers to that same file. setContent, createFile and touchFile
 * write the state, and delete clears it. The read methods report the file as present only while
 * both fields are set. Operations a single file cannot support return null or do nothing.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSystem;
import com.privavik.codetogether.apis.structs.FileCopyOptions;
import com.privavik.codetogether.apis.structs.FileCreateOptions;
import com.privavik.codetogether.apis.structs.FileDeleteOptions;
import com.privavik.codetogether.apis.structs.FileMoveOptions;
import com.privavik.codetogether.apis.structs.FileResolveOptions;
import com.privavik.codetogether.apis.structs.FileResolvedContent;
import com.privavik.codetogether.apis.structs.FileSetContentOptions;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.apis.structs.FileUpdateContentOptions;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeEvent;
import com.privavik.codetogether.util.Exceptions;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public class InMemoryDelegate implements IFileSystem {
	/**
	 * 0 means no file. It is set from the wall clock on every write.
	 */
	long modified = 0;
	String content;
	
	InMemoryDelegate() {
		
	}

	@Override
	public void init(IBackendConnection connection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public FileStat getFileStat(String uri) throws FileNotFoundException {
		// Size is the byte length of the content in the platform's default charset, so it can
		// differ from the character count.
		if (modified != 0 && content != null) {
			FileStat stat = new FileStat();
			stat.lastModification = modified;
			stat.size = (long) content.getBytes().length;
			stat.uri = uri;			
			return stat;
		} else {
			throw new FileNotFoundException();
		}
	}

	@Override
	public String getFullTree(String session) {
		return null;
	}

	@Override
	public boolean exists(String uri) {
		// Both a nonzero stamp and content are needed. After delete neither holds, so the file
		// reads as missing.
		return modified > 0 && content != null;
	}

	@Override
	public CompletableFuture<FileResolvedContent> resolveContent(String uri)
			throws FileNotFoundException {
		return resolveContent(uri, null);
	}

	@Override
	public CompletableFuture<FileResolvedContent> resolveContent(String uri, FileResolveOptions options)
			throws FileNotFoundException {

		if (!exists(uri)) {
			throw new FileNotFoundException();
		}
		
		FileResolvedContent content = new FileResolvedContent();
		// Content is never dirty here because there is no separate saved copy.
		content.content = this.content;
		content.dirty = false;
		content.stat = getFileStat(uri);
		
		return CompletableFuture.completedFuture(content);
	}

	@Override
	public CompletableFuture<FileStat> setContent(FileStat file, String content)
			throws FileNotFoundException {
		return setContent(file, content, null);
	}

	@Override
	public CompletableFuture<FileStat> setContent(FileStat file,
			String content, FileSetContentOptions options)
			throws FileNotFoundException {
		// Overwrites the content whichever file is passed. file.uri is used only to label the
		// returned stat.
		this.content = content;
		this.modified = System.currentTimeMillis();
		
		return CompletableFuture.completedFuture(getFileStat(file.uri));
	}

	@Override
	public FileStat updateContent(FileStat file,
			TextDocumentContentChangeEvent[] contentChanges)
			throws FileNotFoundException {
		return null;
	}

	@Override
	public FileStat updateContent(FileStat file,
			TextDocumentContentChangeEvent[] contentChanges,
			FileUpdateContentOptions options) throws FileNotFoundException {
		return null;
	}

	@Override
	public FileStat move(String sourceUri, String targetUri)
			throws FileNotFoundException {
		return null;
	}

	@Override
	public FileStat move(String sourceUri, String targetUri,
			FileMoveOptions options) throws FileNotFoundException {
		return null;
	}

	@Override
	public CompletableFuture<FileStat> copy(String sourceUri, String targetUri)
			throws FileNotFoundException {
		return null;
	}

	@Override
	public CompletableFuture<FileStat> copy(String sourceUri, String targetUri,
			FileCopyOptions options) throws FileNotFoundException {
		return null;
	}

	@Override
	public FileStat createFile(String uri) {
		return null;
	}

	@Override
	public FileStat createFile(String uri, FileCreateOptions options) {
		try {
			// A null content option creates an empty file, so the following getFileStat succeeds.
			// Any exception is rethrown unchecked through Exceptions.sneakyThrow.
			this.content = options.content != null ? options.content : "";
			this.modified = System.currentTimeMillis();
			return getFileStat(uri);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
		}
		return null;
	}

	@Override
	public FileStat createFolder(String uri) {
		return null;
	}

	@Override
	public FileStat touchFile(String uri) throws FileNotFoundException {
		// Touching before any content exists only sets the stamp. getFileStat then still throws
		// FileNotFoundException because content is null.
		modified = System.currentTimeMillis();
		
		return getFileStat(uri);
	}

	@Override
	public void delete(String uri) throws FileNotFoundException {
		// Both fields are reset together so exists and getFileStat agree.
		modified = 0;
		content = null;
	}

	@Override
	public void delete(String uri, FileDeleteOptions options)
			throws FileNotFoundException {
		modified = 0;
		content = null;
	}

	@Override
	public String getEncoding(String uri) {
		return null;
	}

	@Override
	public String guessEncoding(String uri) {
		return null;
	}

	@Override
	public FileStat[] getRoots() {
		return null;
	}

	@Override
	public FileStat getCurrentUserHome() {
		return null;
	}

	@Override
	public String[] getDrives() {
		return null;
	}

	@Override
	public boolean access(String uri) {
		// Access checks pass for any uri and mode.
		return true;
	}

	@Override
	public boolean access(String uri, int mode) {
		return true;
	}

	@Override
	public String getFsPath(String uri) {
		return null;
	}
}
