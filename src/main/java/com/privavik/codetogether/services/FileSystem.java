/*
 * Serves remote file-system requests for a collaboration session against the IDE's virtual file
 * system, after init binds the session and connection. URIs ending in a .theia or .vscode
 * settings.json are routed to an in-memory delegate instead of disk. Content reads and writes go
 * through runReadOperation or runFileOperation, which try the file's open editor document on the
 * UI thread and fall back to a worker-pool task on the raw file. On end-to-end connections
 * outgoing content is encrypted and incoming content must arrive encrypted, and in HOST_ONLY edit
 * mode modifying calls on project files are refused or answered with null.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSystem;
import com.privavik.codetogether.apis.IFileSystemClient;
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
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.SessionPermissions.EditMode;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.RevisionManager;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FileSystem implements IFileSystem {

	/**
	 * Target for every URI that isSettings matches; most methods make that check before anything
	 * else.
	 */
	protected final IFileSystem settingsDelegate = new InMemoryDelegate();

	private Session session;
	private IBackendConnection connection;
	/**
	 * Listeners are notified from both UI and worker threads, so the set is synchronized and loops
	 * over it lock on the set itself.
	 */
	private final Set<FileSystemListener> listeners = Collections.synchronizedSet(new HashSet<FileSystemListener>());

	public FileSystem() {
		// noop
	}

	@Override
	public FileStat getFileStat(String uri) throws FileNotFoundException {
		if (isSettings(uri)) {
			return settingsDelegate.getFileStat(uri);
		}
		return session.modules.getFileStat(uri, 1);
	}

	@Override
	public String getFullTree(String session) {
		// The parameter named session shadows the field, so the tree is built from the string
		// passed in.
		return (new FullTreeProcessor(session)).toBase64EncryptedResult();
	}

	@Override
	public boolean exists(String uri) {
		if (isSettings(uri)) {
			return settingsDelegate.exists(uri);
		}
		return session.modules.findFile(uri).isPresent();
	}

	@Override
	public CompletableFuture<FileResolvedContent> resolveContent(String uri) throws FileNotFoundException {
		if (isSettings(uri)) {
			return settingsDelegate.resolveContent(uri);
		}
		// Project files go to the two-argument overload with no options, so disk reads use the JVM
		// default charset.
		return resolveContent(uri, null);
	}

	@Override
	public CompletableFuture<FileResolvedContent> resolveContent(String uri, FileResolveOptions options)
			throws FileNotFoundException {
		CompletableFuture<FileResolvedContent> future = new CompletableFuture<>();
		VirtualFile targetFile = session.modules.toFile(uri);
		// Files hidden by the ignore controller are reported as not found, the same as absent
		// files.
		if (targetFile != null && session.ignoreController.isIgnored(targetFile)) {
			throw new FileNotFoundException(uri + " could not be found");
		}

		// The editor callback completes the future and returns true; returning false, or having no
		// editor, hands the request to the disk callback on a worker thread.
		runReadOperation(uri, (file, editor) -> {
			Optional<TextEditor> textEditorLookup = EditorUtils.getPrimaryEditorFor(file, session.project);
			if (textEditorLookup.isPresent()) {
				TextEditor textEditor = textEditorLookup.get();
				Optional<Document> doc = EditorUtils.getDocument(file, session.project);
				if (doc.isPresent()) {
					FileResolvedContent result = new FileResolvedContent();
					result.content = doc.get().getText();
					// The plain text is replaced by its encrypted form, and the flags tell the
					// client to decrypt and decompress it.
					if (connection.isEndToEnd()) {
						result.content = connection.encrypt(result.content, true);
						result.encrypted = true;
						result.compressed = true;
					}
					result.capabilities = CapabilityUtils.getFor(file,
							this.connection.getPermissions().edit() == EditMode.HOST_ONLY);
					result.dirty = FileDocumentManager.getInstance().isDocumentUnsaved(doc.get());
					result.stat = session.modules.getFileStat(file, 1);
					result.revision = RevisionManager.INSTANCE.current(uri);
					result.selection = EditorUtils.getCurrentSelection(textEditor);

					future.complete(result);
					// Holding the set's lock keeps adds and removes from other threads out while
					// the callbacks run.
					synchronized (listeners) {
						listeners.forEach(l -> l.contentResolved(file, true));
					}

					return true;
				}
			}
			return false;
		}, file -> {
			FileResolvedContent content = new FileResolvedContent();
			content.stat = session.modules.getFileStat(file, 1);
			content.revision = RevisionManager.INSTANCE.current(uri);
			content.capabilities = CapabilityUtils.getFor(file,
					this.connection.getPermissions().edit() == EditMode.HOST_ONLY);
			// An explicit encoding from the options wins; the charset matters only when no
			// document is loaded for the file.
			String charset;
			if (options != null && options.encoding != null) {
				charset = options.encoding;
			} else {
				charset = Charset.defaultCharset().name();
			}

			try {
				// A loaded document is preferred over the bytes on disk so unsaved edits are
				// included.
				ReadAction.run(() -> {
					Document doc = FileDocumentManager.getInstance().getDocument(file);
					if (doc != null) {
						content.content = doc.getText();
						content.dirty = FileDocumentManager.getInstance().isDocumentUnsaved(doc);
					} else {
						content.content = new String(file.contentsToByteArray(), charset);
						content.dirty = false;
					}
				});

				if (connection.isEndToEnd()) {
					content.content = connection.encrypt(content.content, true);
					content.encrypted = true;
					content.compressed = true;
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
				future.completeExceptionally(e);
				return;
			}

			synchronized (listeners) {
				listeners.forEach(l -> l.contentResolved(file, false));
			}
			future.complete(content);
		});

		return future;
	}

	@Override
	public CompletableFuture<FileStat> setContent(FileStat fileStat, String content) throws FileNotFoundException {
		if (isSettings(fileStat.uri)) {
			return settingsDelegate.setContent(fileStat, content);
		}
		// In HOST_ONLY mode the write is dropped and the future completes with null instead of
		// failing.
		if (connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(null);
		} else {
			return setContent(fileStat, content, null);
		}
	}

	@Override
	public CompletableFuture<FileStat> setContent(FileStat fileStat, String contentRaw, FileSetContentOptions options)
			throws FileNotFoundException {

		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(null);
		}

		// End-to-end sessions accept only encrypted content: an empty string passes unencrypted,
		// any other plain text throws, and null skips the check.
		if (this.connection.isEndToEnd() && contentRaw != null) {
			if (options != null && options.encrypted) {
				contentRaw = connection.decrypt(contentRaw, options.compressed);
			} else if (contentRaw.length() > 0) {
				CodeTogetherCore.log("Received unencrypted content as part of call to setContent - rejecting");
				throw new IllegalStateException("Encrypted data required");
			}
		}

		return setRawContent(fileStat, contentRaw, options);
	}

	private CompletableFuture<FileStat> setRawContent(FileStat fileStat, String contentRaw,
			FileSetContentOptions options) throws FileNotFoundException {
		if (isSettings(fileStat.uri)) {
			return settingsDelegate.setContent(fileStat, contentRaw, options);
		}

		CompletableFuture<FileStat> future = new CompletableFuture<>();

		// Editor path: the whole document text is replaced inside an IDE command and write action,
		// then saved, and the stat is read after the save.
		runFileOperation(fileStat.uri, (file, editor) -> {
			Optional<Document> doc = EditorUtils.getDocument(file, session.project);
			if (doc.isPresent()) {
				CommandProcessor.getInstance().executeCommand(null, () -> {
					WriteAction.run(() -> {
						doc.get().setText(contentRaw);
						EditorUtils.save(doc.get());
					});

					future.complete(session.modules.getFileStat(file, 1));
				}, null, null);
				return true;
			}
			return false;
		}, file -> {
			// The disk path refuses the write when the caller's lastModification differs from the
			// file's current modification stamp, as with a stat read before another save.
			if (fileStat.lastModification != file.getModificationStamp()) {
				future.completeExceptionally(new IllegalArgumentException(fileStat.uri + " is out of sync"));
				return;
			}

			String charset;
			if (options != null && options.encoding != null) {
				charset = options.encoding;
			} else {
				charset = Charset.defaultCharset().name();
			}

			// Bytes are encoded inside the UI task; a charset or write failure fails the future
			// with the URI in the message.
			UIUtils.writeInUIAsync(() -> {
				try {
					byte[] data = contentRaw.getBytes(charset);
					WriteAction.run(() -> file.setBinaryContent(data));
				} catch (Exception e) {
					future.completeExceptionally(new IllegalStateException(fileStat.uri + " could not be updated", e));
					return;
				}

				future.complete(session.modules.getFileStat(file, 1));
			});
		});

		return future;
	}

	@Override
	public FileStat updateContent(FileStat fileStat, TextDocumentContentChangeEvent[] contentChanges)
			throws FileNotFoundException {
		return updateContent(fileStat, contentChanges, null);
	}

	@Override
	public FileStat updateContent(FileStat fileStat, TextDocumentContentChangeEvent[] contentChanges,
			FileUpdateContentOptions options) throws FileNotFoundException {
		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			throw new FileNotFoundException(fileStat.uri + " can not be modified");
		}
		// Incremental changes are not applied here; outside HOST_ONLY mode the call only returns
		// the current stat.
		return session.modules.getFileStat(fileStat.uri, 1);
	}

	@Override
	public FileStat move(String sourceUri, String targetUri) throws FileNotFoundException {
		return move(sourceUri, targetUri, null);
	}

	@Override
	public FileStat move(String sourceUri, String targetUri, FileMoveOptions options) throws FileNotFoundException {
		if (isSettings(sourceUri)) {
			return settingsDelegate.move(sourceUri, targetUri);
		}
		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			throw new FileNotFoundException("Session does not support remote modifications");
		}

		VirtualFile sourceFile = session.modules.toFile(sourceUri);
		// join blocks until the client's file-system service is available.
		IFileSystemClient fsClient = session.clientService.getService(IFileSystemClient.class).join();
		UIUtils.writeInUISync(() -> {
			try {
				VirtualFile parent = session.modules.getParent(targetUri)
						.orElseThrow(() -> new IllegalStateException("failed to move " + sourceUri));

				// A different parent means a real move; the same parent means at most a rename,
				// and nothing changes when the name is the same. Each change is bracketed by
				// onWillMove and onDidMove on the client.
				if (!sourceFile.getParent().equals(parent)) {
					fsClient.onWillMove(sourceUri, targetUri);
					sourceFile.move(this, parent);
					fsClient.onDidMove(sourceUri, targetUri);
				} else {
					String oldName = sourceFile.getName();
					String newName = getNameFromURI(targetUri); 
					if (!oldName.equals(newName)) {
						fsClient.onWillMove(sourceUri, targetUri);
						sourceFile.rename(this, newName);
						fsClient.onDidMove(sourceUri, targetUri);
					}
				}

				// Refreshes this entry synchronously and non-recursively so the stat read
				// afterwards sees the new location.
				sourceFile.refresh(false, false);
			} catch (IOException e) {
				// IOException is wrapped unchecked because the lambda cannot throw checked
				// exceptions.
				throw new IllegalStateException("failed to move " + sourceUri, e);
			}
		});

		return getFileStat(targetUri);
	}

	@Override
	public CompletableFuture<FileStat> copy(String sourceUri, String targetUri) throws FileNotFoundException {
		return copy(sourceUri, targetUri, null);
	}

	@Override
	public CompletableFuture<FileStat> copy(String sourceUri, String targetUri, FileCopyOptions options)
			throws FileNotFoundException {
		if (isSettings(sourceUri))
			return settingsDelegate.copy(sourceUri, targetUri);

		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			throw new FileNotFoundException("Session does not support remote modifications");
		}

		VirtualFile sourceFile = session.modules.toFile(sourceUri);
		// An ignored source is reported as not found, matching resolveContent.
		if (sourceFile != null && session.ignoreController.isIgnored(sourceFile)) {
			throw new FileNotFoundException(sourceUri + " could not be found");
		}

		CompletableFuture<FileStat> future = new CompletableFuture<>();
		// Editor path: copies the open document's text, including unsaved edits, into the target,
		// creating the target first when absent; any exception returns false and falls back to the
		// disk copy.
		runFileOperation(sourceUri, (file, editor) -> {

			Optional<TextEditor> textEditorLookup = EditorUtils.getPrimaryEditorFor(file, session.project);
			if (textEditorLookup.isPresent()) {
				Optional<Document> doc = EditorUtils.getDocument(file, session.project);
				if (doc.isPresent()) {
					String content = doc.get().getText();
					try {
						Optional<VirtualFile> optional = session.modules.findFile(targetUri);
						if (!optional.isPresent())
							createFile(targetUri);

						// The future completes only when the chained write delivers its stat.
						setRawContent(getFileStat(targetUri), content, null).thenAccept(future::complete);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}

			return false;
		}, file -> {

			// Disk path: copies the file under the target's parent with the target's decoded name;
			// when the parent cannot be resolved nothing is copied.
			UIUtils.writeInUISync(() -> {
				session.modules.getParent(targetUri).ifPresent(parent -> {
					try {
						sourceFile.copy(this, parent, getNameFromURI(targetUri));
						future.complete(getFileStat(targetUri));
					} catch (IOException e) {
						throw new IllegalStateException("failed to copy " + sourceUri, e);
					}
				});
			});
		});
		return future;
	}

	@Override
	public FileStat createFile(String uri) {
		if (isSettings(uri)) {
			return settingsDelegate.createFile(uri);
		}
		return createFile(uri, null);
	}

	@Override
	public FileStat createFile(String uri, FileCreateOptions options) {
		if (isSettings(uri)) {
			return settingsDelegate.createFile(uri, options);
		}

		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			throw new IllegalStateException("Session does not support remote modifications");
		}

		VirtualFile parent = session.modules.getParent(uri)
				.orElseThrow(() -> new IllegalStateException(uri + " could not be created"));
		String name = getNameFromURI(uri);

		VirtualFile file = parent.findChild(name);
		// The reference carries a file created inside the lambda back out, since captured locals
		// must be effectively final.
		AtomicReference<VirtualFile> fileRef = new AtomicReference<>(file);

		// An existing child is reused, so creating an existing file only rewrites its content.
		if (file == null) {
			UIUtils.writeInUISync(() -> {

				VirtualFile newFile;
				try {
					newFile = parent.createChildData(this, name);
					newFile.setCharset(Charset.defaultCharset());
					parent.refresh(false, false);
					fileRef.set(newFile);
				} catch (IOException e) {
					throw new IllegalStateException(uri + " could not be created", e);
				}

			});
		}

		file = fileRef.get();

		String contentRaw = null;

		// Same rule as setContent: on end-to-end connections only encrypted or empty content is
		// accepted.
		if (options != null && options.content != null) {
			contentRaw = options.content;
			if (connection.isEndToEnd()) {
				if (options.encrypted) {
					contentRaw = connection.decrypt(contentRaw, options.compressed);
				} else if (contentRaw.length() > 0) {
					CodeTogetherCore.log("Received unencrypted content as part of call to createFile - rejecting");
					throw new IllegalStateException("Encrypted data required");
				}
			}
		}

		// set string content
		String content = contentRaw;
		// With no supplied content the delegate may produce initial contents for the file; a null
		// result leaves the file untouched.
		if (content == null) {
			content = FileContentCreateDelegate.getInstance().createContents(file);
		}

		if (content != null) {

			VirtualFile newFile = file;
			String newContent = content;
			UIUtils.writeInUISync(() -> {
				try {
					// Encodes with the file's own charset, which is the JVM default when this
					// method created the file; write failures are only logged, and the stat is
					// still returned.
					byte[] data = newContent.getBytes(newFile.getCharset().name());
					newFile.setBinaryContent(data);
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			});
		}

		try {
			// Depth 0 is passed here and for folders, unlike the 1 used when content is resolved
			// or written.
			return session.modules.getFileStat(uri, 0);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("File for " + uri + " URI does not exist");
		}
	}

	@Override
	public FileStat createFolder(String uri) {
		if (isSettings(uri))
			return settingsDelegate.createFolder(uri);

		if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
			throw new IllegalStateException("Session does not support remote modifications");
		}

		VirtualFile parent = session.modules.getParent(uri)
				.orElseThrow(() -> new IllegalStateException(uri + " could not be created"));
		String folderName = getNameFromURI(uri);
		// An existing folder is reused rather than treated as an error.
		VirtualFile newFolder = parent.findChild(folderName);
		if (newFolder == null) {
			AtomicReference<VirtualFile> folderRef = new AtomicReference<>();
			UIUtils.writeInUISync(() -> {
				try {
					folderRef.set(LocalFileSystem.getInstance().createChildDirectory(this, parent, folderName));
					parent.refresh(false, false);
				} catch (IOException e) {
					throw new IllegalStateException(uri + " could not be created");
				}
			});
			newFolder = folderRef.get();
		}

		// The folder is looked up again by path through the local file system before its stat is
		// built.
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(newFolder.getPath());
		return session.modules.getFileStat(file, 0);
	}

	@Override
	public FileStat touchFile(String uri) throws FileNotFoundException {
		FileStat result;
		if (isSettings(uri)) {
			result = settingsDelegate.createFolder(uri);
		} else {
			if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
				throw new FileNotFoundException("Session does not support remote modifications");
			}
			VirtualFile file = session.modules.toFile(uri);
			// Touching a project file only refreshes its VFS entry non-recursively before reading
			// the stat.
			file.refresh(false, false);
			result = session.modules.getFileStat(file, 0);
		}
		return result;
	}

	@Override
	public void delete(String uri) {
		delete(uri, null);
	}

	@Override
	public void delete(String uri, FileDeleteOptions options) {
		if (isSettings(uri)) {
			// Deleting a settings file that does not exist is silently ignored.
			try {
				settingsDelegate.delete(uri);
			} catch (FileNotFoundException ignored) {
			}
			return;
		} else {
			if (this.connection.getPermissions().edit() == EditMode.HOST_ONLY) {
				throw new IllegalStateException("Session does not support remote modifications");
			}
		}

		// Unknown URIs are ignored; the delete runs asynchronously, so this returns before the
		// file is gone and a failure is thrown inside the UI task, not to the caller.
		session.modules.findFile(uri).ifPresent(file -> {
			UIUtils.writeInUIAsync(() -> {
				try {
					file.delete(this);
				} catch (IOException e) {
					throw new IllegalStateException("failed to delete " + uri, e);
				}
			});
		});
	}

	@Override
	public String getEncoding(String uri) {
		// Both encoding methods ignore the URI and report the JVM default charset.
		return Charset.defaultCharset().name();
	}

	@Override
	public String guessEncoding(String uri) {
		return Charset.defaultCharset().name();
	}

	@Override
	public FileStat[] getRoots() {
		return session.modules.getModules();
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
		// -1 requests no specific mode; for project files the mode is ignored and only writability
		// is checked.
		return access(uri, -1);
	}

	@Override
	public boolean access(String uri, int mode) {
		if (isSettings(uri)) {
			return settingsDelegate.access(uri, mode);
		}
		VirtualFile file = session.modules.findFile(uri)
				.orElseThrow(() -> new IllegalArgumentException(uri + " could not be found"));
		return file.isWritable();
	}

	@Override
	public String getFsPath(String uri) {
		throw new IllegalStateException("getFsPath may not be called on " + FileSystem.class.getSimpleName());
	}

	@Override
	public void init(IBackendConnection connection) {
		this.session = SessionManager.getInstance().getFor(connection);
		this.connection = connection;

	}

	@Override
	public void dispose() {
		// Disposing this service also disposes the session's ignore controller.
		session.ignoreController.dispose();
	}

	@Override
	public void addFileSystemListener(FileSystemListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeFileSystemListener(FileSystemListener listener) {
		listeners.remove(listener);
	}

	private boolean isSettings(String uri) {
		// Matched by suffix, so a settings file at any depth in any root is caught.
		return uri.endsWith(".theia/settings.json") || uri.endsWith(".vscode/settings.json");
	}

	private String getNameFromURI(String uri) {
		// Takes the text after the last slash and URL-decodes it, then rejects names that would
		// leave the parent: "a%2Fb" decodes to "a/b" and is rejected, as are "." and "..".
		String name = URLDecoder.decode(uri.substring(uri.lastIndexOf('/') + 1));
		if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException(uri + " does not denote a valid file name");
		}
		return name;
	}

	/**
	 * The editor attempt runs asynchronously on the UI thread, and the disk callback runs on the
	 * RPC worker pool only when there is no primary editor or runEditor returns false. Nothing
	 * runs when the URI does not resolve or the session has no project.
	 */
	final void runFileOperation(String uri, RunOnEditor runEditor, RunOnFileSystem runFS)
			throws FileNotFoundException {
		VirtualFile file = session.modules.toFile(uri);
		if (file != null && session.project != null) {
			UIUtils.runInUIAsync(() -> {
				Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
				if (!editor.isPresent() || !runEditor.run(file, editor.get())) {
					RpcWorkerPool.getInstance().add(() -> {
						runFS.run(file);
					});
				}
			});
		}
	}

	final void runReadOperation(String uri, RunOnEditor runEditor, RunOnFileSystem runFS)
			throws FileNotFoundException {
		VirtualFile file = session.modules.toFile(uri);
		if (file != null && session.project != null) {
			// The flag lets the operation run at most once even though it is scheduled twice.
			AtomicBoolean ignore = new AtomicBoolean();
			Runnable operation = () -> {
				if (ignore.get()) {
					return;
				}
				ignore.set(true);
				Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
				if (!editor.isPresent() || !runEditor.run(file, editor.get())) {
					RpcWorkerPool.getInstance().add(() -> {
						runFS.run(file);
					});
				}
			};
			// The first schedule uses the default modality, which waits while a modal dialog is
			// open; the deferred task schedules it again with ModalityState.any() after the 5000
			// delay so it can run under a modal dialog, and whichever runs first does the work.
			ApplicationManager.getApplication().invokeLater(operation);
			DeferredTask bypassModalTask = new DeferredTask() {

				@Override
				public void run() {
					ApplicationManager.getApplication().invokeLater(operation, ModalityState.any());

				}
			};
			bypassModalTask.schedule(5000);

		}
	}

	/**
	 * Called from resolveContent, on the UI thread for the editor path and on a worker thread for
	 * the disk path.
	 */
	public static interface FileSystemListener {

		/**
		 * @param resolvingFromEditor true if content was resolved from editor, false otherwise
		 */
		void contentResolved(VirtualFile file, boolean resolvingFromEditor);
	}

	/**
	 * Returns true when the request was handled through the editor, false to fall back to the
	 * file-system callback.
	 */
	interface RunOnEditor {
		boolean run(VirtualFile file, FileEditor editor);
	}

	/**
	 * Runs on the RPC worker pool with the file already resolved from the URI.
	 */
	interface RunOnFileSystem {
		void run(VirtualFile file);
	}
}
