package com.privavik.codetogether.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileChange;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.filesystem.ExternalFileManager;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.util.IgnoreController;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ProjectModuleManager takes care of URI/File/FileStat conversions
 */
public class ProjectModuleManager {

	public final String rootUri;

	/**
	 * Insertion order is kept, so getModules lists modules in the order they were added; lookups
	 * lock on this set itself.
	 */
	protected final Set<ModuleMapping> moduleMappings = new LinkedHashSet<ModuleMapping>();

	/**
	 * Caches in both directions, keyed by local path and by URI; the synchronized wrappers make
	 * single get, put and remove calls atomic, and removeModule clears both caches.
	 */
	protected final Map<String, String> fileToUriCache = Collections.synchronizedMap(new HashMap<String, String>());
	protected final Map<String, String> uriToFileCache = Collections.synchronizedMap(new HashMap<String, String>());

	private final IgnoreController ignoreController;
	private final ExternalFileManager externalFileManager;

	public ProjectModuleManager(Project project, String sessionId, IgnoreController ignoreController, IDEClientService clientService) {
		this.rootUri = "file:///" + sessionId;
		this.ignoreController = ignoreController;
		initializeModules(project);
		externalFileManager = new ExternalFileManager(sessionId, clientService);
	}

	/**
	 * Both a URI outside every mapping (the exception) and a null result (the root URI or an
	 * ignored file) become an empty Optional.
	 */
	public Optional<VirtualFile> findFile(String uri) {
		try {
			return Optional.ofNullable(toFile(uri));
		} catch (FileNotFoundException e) {
			return Optional.empty();
		}
	}

	/**
	 * Resolution order is external files, then the root URI (which has no local file and gives
	 * null), then the cache, then a scan of the mappings.
	 */
	public VirtualFile toFile(String uri) throws FileNotFoundException {
		if (externalFileManager.isExternal(uri)) {
			return externalFileManager.getFile(uri);
		}

		if (rootUri.equals(uri)) {
			return null;
		}

		// A cached path is resolved again on each call, because the file may have been deleted or
		// become ignored since it was cached; in that case the entry is dropped and the mapping
		// scan runs.
		String cache = uriToFileCache.get(uri);
		if (cache != null) {
			VirtualFile file = LocalFileSystem.getInstance().findFileByPath(cache);
			if (file != null && !ignoreController.isIgnored(file)) {
				return file;
			}

			uriToFileCache.remove(uri);
		}

		synchronized (moduleMappings) {
			ModuleMapping mapping = moduleMappings.stream().filter(m -> m.contains(uri)).findAny()
					.orElseThrow(() -> new FileNotFoundException("Could not find a local file for: " + uri));

			VirtualFile file = mapping.toFile(uri);
			// Ignored files are neither cached nor returned, so findFile reports them as empty.
			if (!ignoreController.isIgnored(file)) {
				uriToFileCache.put(uri, file.getPath());
				return file;
			}

			return null;
		}
	}

	public String toURI(VirtualFile file) {
		if (externalFileManager.isExternal(file)) {
			return externalFileManager.getUri(file);
		}

		// The ignore check comes before the cache, so a file that becomes ignored after its URI
		// was cached still gets null.
		if (ignoreController.isIgnored(file)) {
			return null;
		}

		String cache = fileToUriCache.get(file.getPath());
		if (cache != null) {
			return cache;
		}

		synchronized (moduleMappings) {
			Optional<ModuleMapping> mapping = moduleMappings.stream().filter(m -> m.contains(file)).findAny();
			if (mapping.isPresent()) {
				String uri = mapping.get().toURI(file);
				fileToUriCache.put(file.getPath(), uri);
				return uri;
			}

			return null;
		}
	}

	/**
	 * Returns true when the file is ignored or lies in no mapping; a cached URI proves the file
	 * was inside a mapping, so the scan is skipped.
	 */
	public boolean isExcluded(VirtualFile file) {
		if (ignoreController.isIgnored(file)) {
			return true;
		}

		String cache = fileToUriCache.get(file.getPath());
		if (cache != null) {
			return false;
		}

		synchronized (moduleMappings) {
			return moduleMappings.stream().noneMatch(m -> m.contains(file));
		}
	}

	public boolean isExternal(VirtualFile file) {
		return externalFileManager.isExternal(file);
	}

	public String hookExternalIfPossible(TextEditor editor) {
		String[] folders = moduleMappings.stream().map(mapping -> mapping.getModuleUri().substring(rootUri.length() + 1)).toArray(String[]::new);
		return externalFileManager.tryToHook(editor, folders);
	}

	public void unhookExternalIfNecessary(VirtualFile file) {
		if (externalFileManager.isExternal(file)) {
			externalFileManager.tryToUnhook(file);
		}
	}

	public Optional<VirtualFile> getParent(String uri) {
		int index = uri.lastIndexOf('/');
		if (index > -1) {
			String parentUri = uri.substring(0, index);
			return findFile(parentUri);
		}

		return Optional.empty();
	}

	public FileStat getFileStat(String uri, int depth) throws FileNotFoundException {
		if (externalFileManager.isExternal(uri)) {
			return externalFileManager.getFileStat(uri);
		}

		// The root has no mapping of its own, so its stat is built here as a directory whose
		// children are the module stats plus any external root.
		if (rootUri.equals(uri)) {
			FileStat stat = new FileStat();
			stat.uri = uri;
			stat.isDirectory = true;
			stat.children = getModules();
			return stat;
		}

		synchronized (moduleMappings) {
			ModuleMapping mapping = moduleMappings.stream().filter(m -> m.contains(uri)).findAny()
					.orElseThrow(() -> new FileNotFoundException("Could not find a local file for: " + uri));

			return mapping.getStat(uri, depth);
		}
	}

	/**
	 * A file outside every mapping throws IllegalStateException to the caller, while a
	 * FileNotFoundException raised by the mapping is logged and turns into null.
	 */
	public FileStat getFileStat(VirtualFile file, int depth) {
		if (externalFileManager.isExternal(file)) {
			return externalFileManager.getFileStat(toURI(file));
		}

		if (ignoreController.isIgnored(file)) {
			return null;
		}

		synchronized (moduleMappings) {
			try {
				ModuleMapping mapping = moduleMappings.stream().filter(m -> m.contains(file)).findAny()
						.orElseThrow(() -> new IllegalStateException("File to get a FileStat for: " + file.getPath()));

				return mapping.getStat(file, depth);
			} catch (FileNotFoundException e) {
				CodeTogetherCore.log(e);
				return null;
			}
		}
	}

	/**
	 * External files count as contained; unlike isExcluded, the ignore controller is not consulted
	 * here.
	 */
	public boolean contains(VirtualFile file) {
		boolean external = externalFileManager.isExternal(file);
		if (external) {
			return true;
		}

		synchronized (moduleMappings) {
			return moduleMappings.stream().anyMatch(m -> m.contains(file));
		}
	}

	public FileStat[] getModules() {
		synchronized (moduleMappings) {
			List<FileStat> modules = moduleMappings.stream().map(ModuleMapping::getModuleFileStat).collect(Collectors.toList());
			FileStat externalRoot = externalFileManager.getRoot();
			if (externalRoot != null) {
				modules.add(externalRoot);
			}
			return modules.toArray(new FileStat[0]);
		}
	}

	public ModuleMapping[] getModuleMappings() {
		synchronized (moduleMappings) {
			return moduleMappings.toArray(new ModuleMapping[0]);
		}
	}

	/**
	 * The mapping is built outside the lock; it is dropped when it has no content or when an
	 * existing mapping already contains the module, and then no change is reported.
	 */
	public Optional<FileChange> addModule(Module module) {
		Optional<ModuleMapping> newMapping = ModuleMapping.create(module, rootUri, ignoreController);
		if (newMapping.isPresent() && !newMapping.get().isEmpty()) {
			ModuleMapping mapping = newMapping.get();
			synchronized (moduleMappings) {
				if (moduleMappings.stream().anyMatch(m -> m.contains(module))) {
					return Optional.empty();
				}

				moduleMappings.add(mapping);
			}

			FileChange change = new FileChange();
			change.type = FileChange.ADDED;
			change.uri = mapping.getModuleUri();
			return Optional.of(change);
		}

		return Optional.empty();
	}

	/**
	 * Only the first mapping whose module has this name is removed; both caches are then fully
	 * cleared, since cached entries for the removed module would otherwise still resolve.
	 */
	public Optional<FileChange> removeModule(String name) {
		synchronized (moduleMappings) {
			Optional<ModuleMapping> match = moduleMappings.stream().filter(m -> m.module.getName().equals(name)).findAny();
			if (match.isPresent()) {
				ModuleMapping removed = match.get();
				moduleMappings.removeIf(m -> m.equals(removed));
				fileToUriCache.clear();
				uriToFileCache.clear();

				FileChange change = new FileChange();
				change.type = FileChange.DELETED;
				change.uri = removed.getModuleUri();
				return Optional.of(change);
			}
		}
		return Optional.empty();
	}

	/**
	 * Elements are cast to Module, so any other element type throws ClassCastException; each
	 * module that already has a mapping is removed by name and added again, giving a DELETED then
	 * an ADDED change, and the nested calls can take the lock again because Java monitors are
	 * reentrant.
	 */
	public Optional<FileChange[]> renameModules(List<?> modules) {
		List<FileChange> changes = new ArrayList<>();

		synchronized (moduleMappings) {
			modules.stream().map(m -> (Module) m).forEach(renamedModule -> {
				Optional<ModuleMapping> match = moduleMappings.stream().filter(m -> m.module.equals(renamedModule)).findAny();
				if (match.isPresent()) {
					removeModule(renamedModule.getName()).ifPresent(changes::add);
					addModule(renamedModule).ifPresent(changes::add);
				}
			});
		}

		// An empty Optional means no module in the list was mapped or re-added.
		return changes.size() > 0 ? Optional.of(changes.toArray(new FileChange[0])) : Optional.empty();
	}

	/**
	 * Gathers the changes each mapping reports when it rereads its roots, in mapping order.
	 */
	public List<FileChange> reloadRoots() {
		List<FileChange> changes = new ArrayList<>();

		synchronized (moduleMappings) {
			moduleMappings.forEach(mapping -> changes.addAll(mapping.reloadRoots()));
		}

		return changes;
	}

	/**
	 * This does the actual spidering of the modules, collecting up all of the roots contained therein.
	 *
	 * @param project - The IntelliJ project.
	 */
	private void initializeModules(Project project) {
		Module[] modules = ModuleManager.getInstance(project).getModules();
		List<ModuleMapping> newMappings = new ArrayList<>();
		for (Module module : modules) {
			// A failure while mapping one module is logged and skipped, so the other modules are
			// still mapped.
			try {
				Optional<ModuleMapping> newMapping = ModuleMapping.create(module, rootUri, ignoreController);
				if (newMapping.isPresent() && !newMapping.get().isEmpty()) {
					newMappings.add(newMapping.get());
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}

		synchronized (moduleMappings) {
			for (ModuleMapping mapping : newMappings) {
				// The check runs against newMappings, which includes the mapping itself; contains
				// is false for a mapping's own module (its roots must lie strictly below), so this
				// keeps the mappings that no other mapping covers, whatever their order.
				if (newMappings.stream().noneMatch(m -> m.contains(mapping.module))) {
					moduleMappings.add(mapping);
				}
			}
		}
	}

}
