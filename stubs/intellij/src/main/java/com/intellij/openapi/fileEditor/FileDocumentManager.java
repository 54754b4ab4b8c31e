// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.PluginXmlExtensions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.SavingRequestor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps files to their documents. A document is loaded from the file's bytes (in the file's
 * charset; its line separators become '\n' and the one found is kept as the file's detected
 * separator) and is read-only when the file is not writable. Saving writes the text back with
 * that separator. When a file's content changes through the VFS (not by a save from here), its
 * document is reloaded unless it has unsaved changes. Before saving or reloading, the
 * FileDocumentSynchronizationVetoers (registered, or declared in META-INF/plugin.xml) are asked.
 */
public class FileDocumentManager implements SavingRequestor {
	private static final Logger LOG = Logger.getLogger(FileDocumentManager.class.getName());
	private static final FileDocumentManager INSTANCE = new FileDocumentManager();

	private final Map<VirtualFile, Document> documents = Collections.synchronizedMap(new HashMap<>());
	private final Map<Document, VirtualFile> files = Collections.synchronizedMap(new IdentityHashMap<>());
	private final Set<Document> unsaved = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final Set<Document> reloading = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final List<FileDocumentSynchronizationVetoer> vetoers = new CopyOnWriteArrayList<>();
	private volatile boolean declaredVetoersLoaded;
	private volatile boolean subscribed;

	private final DocumentListener changeTracker = new DocumentListener() {
		@Override
		public void documentChanged(DocumentEvent event) {
			if (!reloading.contains(event.getDocument())) {
				unsaved.add(event.getDocument());
			}
		}
	};

	protected FileDocumentManager() {
	}

	public static FileDocumentManager getInstance() {
		INSTANCE.subscribeToVfs();
		return INSTANCE;
	}

	/** Listens to VFS changes on the application's message bus, once an application exists. */
	private void subscribeToVfs() {
		if (subscribed) {
			return;
		}
		Application app = ApplicationManager.getApplication();
		if (app == null) {
			return;
		}
		synchronized (this) {
			if (subscribed) {
				return;
			}
			subscribed = true;
		}
		app.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
			@Override
			public void after(List<? extends VFileEvent> events) {
				for (VFileEvent event : events) {
					if (event instanceof VFileContentChangeEvent && event.getRequestor() != FileDocumentManager.this) {
						fileContentChanged(event.getFile());
					} else if (event instanceof VFileDeleteEvent) {
						documents.remove(event.getFile());
					}
				}
			}
		});
	}

	public void registerVetoer(FileDocumentSynchronizationVetoer vetoer) {
		vetoers.add(vetoer);
	}

	private List<FileDocumentSynchronizationVetoer> vetoers() {
		if (!declaredVetoersLoaded) {
			synchronized (this) {
				if (!declaredVetoersLoaded) {
					declaredVetoersLoaded = true;
					for (Map<String, String> declared : PluginXmlExtensions.find("fileDocumentSynchronizationVetoer")) {
						String className = declared.get("implementation");
						if (className != null && vetoers.stream().noneMatch(v -> v.getClass().getName().equals(className))) {
							FileDocumentSynchronizationVetoer vetoer = PluginXmlExtensions.instantiate(className,
									FileDocumentSynchronizationVetoer.class);
							if (vetoer != null) {
								vetoers.add(vetoer);
							}
						}
					}
				}
			}
		}
		return vetoers;
	}

	/** The file's document, loaded on first use; null for directories, binary files or unreadable files. */
	public Document getDocument(VirtualFile file) {
		Document document = documents.get(file);
		if (document != null) {
			return document;
		}
		if (file.isDirectory() || file.getFileType().isBinary()) {
			return null;
		}
		String text;
		try {
			text = loadText(file);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not load " + file, e);
			return null;
		}
		synchronized (documents) {
			document = documents.get(file);
			if (document == null) {
				DocumentImpl created = new DocumentImpl(text);
				created.setModificationStamp(file.getModificationStamp());
				created.setReadOnly(!file.isWritable());
				created.addDocumentListener(changeTracker);
				documents.put(file, created);
				files.put(created, file);
				document = created;
			}
		}
		return document;
	}

	/** The text of the file with '\n' separators; records the separator found on the file. */
	private static String loadText(VirtualFile file) throws IOException {
		String raw = new String(file.contentsToByteArray(), file.getCharset());
		String separator = detectSeparator(raw);
		if (separator != null) {
			file.setDetectedLineSeparator(separator);
		}
		return separator == null || separator.equals("\n") ? raw : StringUtil.convertLineSeparators(raw, "\n");
	}

	private static String detectSeparator(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? "\r\n" : "\r";
			}
			if (c == '\n') {
				return "\n";
			}
		}
		return null;
	}

	public Document getCachedDocument(VirtualFile file) {
		return documents.get(file);
	}

	public VirtualFile getFile(Document document) {
		return document == null ? null : files.get(document);
	}

	public boolean isDocumentUnsaved(Document document) {
		return unsaved.contains(document);
	}

	public Document[] getUnsavedDocuments() {
		synchronized (unsaved) {
			return unsaved.toArray(new Document[0]);
		}
	}

	public void saveAllDocuments() {
		for (Document document : getUnsavedDocuments()) {
			saveDocument(document);
		}
	}

	/** Writes an unsaved document to its file (with the file's line separator), unless a vetoer refuses. */
	public void saveDocument(Document document) {
		VirtualFile file = getFile(document);
		if (file == null || !file.isValid() || !unsaved.contains(document)) {
			return;
		}
		for (FileDocumentSynchronizationVetoer vetoer : vetoers()) {
			if (!vetoer.maySaveDocument(document, true)) {
				return;
			}
		}
		String separator = file.getDetectedLineSeparator();
		String text = document.getText();
		if (separator != null && !separator.equals("\n")) {
			text = text.replace("\n", separator);
		}
		byte[] bytes = text.getBytes(file.getCharset());
		runWriteAction(() -> {
			try {
				file.setBinaryContent(bytes, document.getModificationStamp(), System.currentTimeMillis(), this);
				unsaved.remove(document);
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Could not save " + file, e);
			}
		});
	}

	/** Replaces the document's text with the file's current content; it then has no unsaved changes. */
	public void reloadFromDisk(Document document) {
		VirtualFile file = getFile(document);
		if (file == null || !file.isValid()) {
			return;
		}
		String text;
		try {
			text = loadText(file);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not reload " + file, e);
			return;
		}
		runWriteAction(() -> {
			reloading.add(document);
			document.setReadOnly(false);
			try {
				if (document instanceof DocumentImpl) {
					((DocumentImpl) document).replaceText(text, file.getModificationStamp());
				} else {
					document.setText(text);
				}
				unsaved.remove(document);
			} finally {
				reloading.remove(document);
				document.setReadOnly(!file.isWritable());
			}
		});
	}

	private void fileContentChanged(VirtualFile file) {
		Document document = documents.get(file);
		if (document == null || unsaved.contains(document)) {
			return;
		}
		for (FileDocumentSynchronizationVetoer vetoer : vetoers()) {
			if (!vetoer.mayReloadFileContent(file, document)) {
				return;
			}
		}
		reloadFromDisk(document);
	}

	private static void runWriteAction(Runnable action) {
		Application app = ApplicationManager.getApplication();
		if (app != null) {
			app.runWriteAction(action);
		} else {
			action.run();
		}
	}

	@Override
	public String toString() {
		return "FileDocumentManager";
	}
}
