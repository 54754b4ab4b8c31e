/*
 * Declares the file-system operations used through the outbound API: stat and tree lookups,
 * existence and access checks, reading and writing content, move, copy, create, delete, and
 * encoding and root queries. Every operation except delete returns a CompletableFuture, so callers
 * chain on completion rather than receiving a value directly. Most operations name files by String
 * resource, while setContent and updateContent take a FileStat such as the one getFileStat or
 * createFile completes with. Many operations come in pairs, where the shorter form omits an
 * options struct.
 */
package com.privavik.codetogether.idetoide.apis;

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
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;
import com.privavik.codetogether.services.FileSystem;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public interface IClFileSystem extends IClOutboundAPI {

	/**
	 * The default does nothing, so an implementation that does not override this drops the
	 * listener; removeFileSystemListener is a no-op by default as well.
	 */
	public default void addFileSystemListener(FileSystem.FileSystemListener listener) {
	}

	public default void removeFileSystemListener(FileSystem.FileSystemListener listener) {
	}

	public CompletableFuture<FileStat> getFileStat(String resource);

	public CompletableFuture<String> getFullTree(String resource);

	public CompletableFuture<Boolean> exists(String resource);

	/**
	 * Declares the checked FileNotFoundException, so callers must catch it at the call site in
	 * addition to handling the returned future.
	 */
	public CompletableFuture<FileResolvedContent> resolveContent(String resource) throws FileNotFoundException;

	public CompletableFuture<FileResolvedContent> resolveContent(String resource, FileResolveOptions options)
			throws FileNotFoundException;

	public CompletableFuture<FileStat> setContent(FileStat resource, String contents) throws FileNotFoundException;

	/**
	 * Unlike the two-argument setContent, this options overload declares no FileNotFoundException.
	 */
	public CompletableFuture<FileStat> setContent(FileStat resource, String contents, FileSetContentOptions options);

	/**
	 * Takes an array of incremental change events instead of the full text.
	 */
	public CompletableFuture<FileStat> updateContent(FileStat resource, TextDocumentContentChangeEvent[] changes)
			throws FileNotFoundException;

	public CompletableFuture<FileStat> updateContent(FileStat resource, TextDocumentContentChangeEvent[] changes,
			FileUpdateContentOptions options) throws FileNotFoundException;

	public CompletableFuture<FileStat> move(String source, String target) throws FileNotFoundException;

	public CompletableFuture<FileStat> move(String source, String target, FileMoveOptions options)
			throws FileNotFoundException;

	public CompletableFuture<FileStat> copy(String source, String target) throws FileNotFoundException;

	public CompletableFuture<FileStat> copy(String source, String target, FileCopyOptions options)
			throws FileNotFoundException;

	public CompletableFuture<FileStat> createFile(String resource);

	public CompletableFuture<FileStat> createFile(String resource, FileCreateOptions options);

	public CompletableFuture<FileStat> createFolder(String resource);

	public CompletableFuture<FileStat> touchFile(String resource) throws FileNotFoundException;

	/**
	 * Returns void, so the caller gets no future to wait on for the deletion.
	 */
	public void delete(String resource) throws FileNotFoundException;

	public void delete(String resource, FileDeleteOptions options) throws FileNotFoundException;

	public CompletableFuture<String> getEncoding(String resource);

	public CompletableFuture<String> guessEncoding(String resource);

	public CompletableFuture<FileStat[]> getRoots();

	public CompletableFuture<FileStat> getCurrentUserHome();

	public CompletableFuture<String[]> getDrives();

	public CompletableFuture<Boolean> access(String resource);

	/**
	 * Adds an int mode that the one-argument access does not take.
	 */
	public CompletableFuture<Boolean> access(String resource, int mode);

	public CompletableFuture<String> getFsPath(String resource);

}
