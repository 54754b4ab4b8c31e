package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileUploadService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.SessionPermissions.EditMode;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives files that participants upload into the project. create names the destination and
 * its size and makes the (empty) file; the content then arrives in chunks through appendData, each
 * at its offset and encrypted in end-to-end sessions. Chunks are collected in a staging file, in
 * any order, and the destination gets the whole content in one write once every byte is in. The
 * upload id is the destination URI.
 */
public class FileUploadService implements IFileUploadService {

	/**
	 * Exists only for uploads with a length above zero. received counts the bytes of the latest
	 * chunk at each offset.
	 */
	private static final class Upload {
		final String uri;
		final VirtualFile parent;
		final String name;
		final long length;
		final Path staging;
		/**
		 * Chunk lengths by offset, so a chunk sent again is not counted twice.
		 */
		final Map<Integer, Integer> chunks = new HashMap<>();
		long received;

		Upload(String uri, VirtualFile parent, String name, long length, Path staging) {
			this.uri = uri;
			this.parent = parent;
			this.name = name;
			this.length = length;
			this.staging = staging;
		}
	}

	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	private IBackendConnection connection;
	private Session session;

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		this.session = SessionManager.getInstance().getFor(connection);
	}

	@Override
	public void dispose() {
		// Unfinished uploads are dropped; the files they created stay as they are.
		uploads.values().forEach(this::discard);
		uploads.clear();
	}

	@Override
	public CompletableFuture<Void> create(String destination, long length) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		try {
			// In a host-only session, every upload is refused.
			if (connection.getPermissions().edit() == EditMode.HOST_ONLY) {
				throw new IllegalStateException("Session does not support remote modifications");
			}
			// A length of zero is accepted: the file is made empty and no upload is kept, so any
			// appendData for it fails.
			if (length < 0) {
				throw new IllegalArgumentException("Invalid upload length " + length + " for " + destination);
			}

			VirtualFile parent = session.modules.getParent(destination)
					.orElseThrow(() -> new IllegalStateException(destination + " could not be created"));
			// The name is checked before any earlier upload is discarded or a file is made.
			String name = getNameFromURI(destination);

			// A new create for the same destination starts the upload over.
			Upload previous = uploads.remove(destination);
			if (previous != null) {
				discard(previous);
			}

			// Chunks may follow before the file exists: they only go to the staging file.
			Upload upload = null;
			// An empty upload needs no staging file.
			if (length > 0) {
				upload = new Upload(destination, parent, name, length, Files.createTempFile("upload", ".part"));
				uploads.put(destination, upload);
			}

			Upload created = upload;
			// File changes run as a write action on the UI thread, and the future completes from
			// there.
			UIUtils.writeInUIAsync(() -> {
				try {
					VirtualFile target = parent.findChild(name);
					if (target == null) {
						parent.createChildData(this, name);
					} else if (target.isDirectory()) {
						throw new IOException(destination + " is a folder");
					} else {
						// An existing file is emptied; a folder with that name is refused.
						target.setBinaryContent(new byte[0]);
					}
					result.complete(null);
				} catch (Exception e) {
					CodeTogetherCore.log(e);
					// The two-argument remove drops only this upload. A newer create for the same
					// destination that replaced it is left alone.
					if (created != null && uploads.remove(destination, created)) {
						discard(created);
					}
					result.completeExceptionally(new IllegalStateException(destination + " could not be created", e));
				}
			});
		} catch (Exception e) {
			result.completeExceptionally(e);
		}
		return result;
	}

	@Override
	public CompletableFuture<Long> appendData(String uploadId, int offset, byte[] data) {
		CompletableFuture<Long> result = new CompletableFuture<>();
		try {
			Upload upload = uploads.get(uploadId);
			if (upload == null) {
				throw new IllegalArgumentException("No upload in progress for " + uploadId);
			}
			if (data == null) {
				throw new IllegalArgumentException("No data for " + uploadId);
			}

			// Decryption comes before the bounds check because the bounds apply to the decrypted
			// length.
			byte[] content = connection.isEndToEnd() ? connection.decrypt(data, false) : data;

			boolean complete;
			// Writes and counting for one upload are serialized; different uploads proceed in
			// parallel.
			synchronized (upload) {
				// The long addition cannot overflow. Example: offset 2147483647 with 1 byte gives
				// 2147483648, which is larger than any int length.
				if (offset < 0 || offset + (long) content.length > upload.length) {
					throw new IllegalArgumentException("Data at " + offset + " (" + content.length + " bytes) is outside of "
							+ uploadId + " (" + upload.length + " bytes)");
				}
				try (RandomAccessFile out = new RandomAccessFile(upload.staging.toFile(), "rw")) {
					out.seek(offset);
					out.write(content);
				}
				Integer before = upload.chunks.put(offset, content.length);
				// A chunk sent again at the same offset replaces its earlier count. Example: 1000
				// bytes and then 800 bytes at offset 0 leaves received at 800.
				upload.received += content.length - (before != null ? before : 0);
				// The conditional remove lets exactly one caller finish the upload, and none when
				// a new create has replaced it.
				complete = upload.received >= upload.length && uploads.remove(uploadId, upload);
			}

			if (complete) {
				// The last chunk answers once the destination holds the whole content.
				finish(upload).thenRun(() -> result.complete((long) content.length)).exceptionally(e -> {
					result.completeExceptionally(e);
					return null;
				});
			} else {
				// The answer is the number of decrypted bytes taken in.
				result.complete((long) content.length);
			}
		} catch (Exception e) {
			result.completeExceptionally(e);
		}
		return result;
	}

	/**
	 * Writes the staged content to the destination in one write action, then drops the staging
	 * file.
	 */
	private CompletableFuture<Void> finish(Upload upload) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		UIUtils.writeInUIAsync(() -> {
			try {
				VirtualFile target = upload.parent.isValid() ? upload.parent.findChild(upload.name) : null;
				if (target == null || target.isDirectory()) {
					throw new IOException(upload.uri + " was removed during the upload");
				}
				// The whole staged content goes through one output stream, so the destination
				// changes in a single write.
				try (OutputStream out = target.getOutputStream(this, -1, -1)) {
					Files.copy(upload.staging, out);
				}
				done.complete(null);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
				done.completeExceptionally(new IllegalStateException(upload.uri + " could not be written", e));
			} finally {
				// The staging file is deleted whether the write succeeds or fails.
				discard(upload);
			}
		});
		return done;
	}

	private void discard(Upload upload) {
		try {
			Files.deleteIfExists(upload.staging);
		} catch (IOException e) {
			CodeTogetherCore.log(e);
		}
	}

	private String getNameFromURI(String uri) throws URISyntaxException {
		String path = new URI(uri).getPath();
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException(uri + " does not denote a valid file name");
		}
		return name;
	}
}
