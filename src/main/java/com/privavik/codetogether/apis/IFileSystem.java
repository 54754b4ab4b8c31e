/*
 * Incoming file-system API for the remote side. It covers stat, full tree, existence, reading
 * content, replacing or incrementally changing it, move, copy, create, touch and delete,
 * encodings, roots, home, drives, access checks and filesystem-path mapping. Most operations come
 * in pairs, a plain form and one that takes an options object. Content reads, full content writes
 * and copies return futures, while incremental updates, moves, creates and deletes return
 * directly. Listener registration is an empty default, so an implementation that does not override
 * it silently ignores listeners.
 */
package com.privavik.codetogether.apis;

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
import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.services.FileSystem;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public interface IFileSystem extends IIncomingAPI {
	FileStat getFileStat(String path) throws FileNotFoundException;
	String getFullTree(String path);
	boolean exists(String path);
	CompletableFuture<FileResolvedContent> resolveContent(String path) throws FileNotFoundException;
	CompletableFuture<FileResolvedContent> resolveContent(String path, FileResolveOptions options) throws FileNotFoundException;
	/**
	 * Replaces the whole content asynchronously. updateContent below instead applies an array of
	 * change events and returns the new stat directly.
	 */
	CompletableFuture<FileStat> setContent(FileStat fileStat, String content) throws FileNotFoundException;
	CompletableFuture<FileStat> setContent(FileStat fileStat, String content, FileSetContentOptions options) throws FileNotFoundException;
	FileStat updateContent(FileStat fileStat, TextDocumentContentChangeEvent[] changes) throws FileNotFoundException;
	FileStat updateContent(FileStat fileStat, TextDocumentContentChangeEvent[] changes, FileUpdateContentOptions options) throws FileNotFoundException;
	FileStat move(String sourceUri, String targetUri) throws FileNotFoundException;
    FileStat move(String sourceUri, String targetUri, FileMoveOptions options) throws FileNotFoundException;
    CompletableFuture<FileStat> copy(String sourceUri, String targetUri) throws FileNotFoundException;
    CompletableFuture<FileStat> copy(String sourceUri, String targetUri, FileCopyOptions options) throws FileNotFoundException;
	/**
	 * Unlike touchFile and delete, neither createFile nor createFolder declares
	 * FileNotFoundException.
	 */
	FileStat createFile(String path);
	FileStat createFile(String path, FileCreateOptions options);
    FileStat createFolder(String path);
    FileStat touchFile(String path) throws FileNotFoundException;
    void delete(String path) throws FileNotFoundException;
    void delete(String path, FileDeleteOptions options) throws FileNotFoundException;
    String getEncoding(String path);
    String guessEncoding(String path);
    FileStat[] getRoots();
    FileStat getCurrentUserHome();
    String[] getDrives();

    boolean access(String path);
    /**
     * Same check as the one-argument form, with an extra int mode.
     */
    boolean access(String path, int mode);

    String getFsPath(String path);

    /**
     * These empty defaults do nothing, so adding a listener to an implementation that does not
     * override them has no effect.
     */
    default void addFileSystemListener(FileSystem.FileSystemListener listener) {}
    default void removeFileSystemListener(FileSystem.FileSystemListener listener) {}
}
