/*
 * Maps an IDE module's content roots to shared URI strings and back, and builds FileStat trees for
 * them. Each content entry with a folder becomes a RootReference whose URI is the base URI, the
 * module name and, when the module has several entries, the root folder name. Lookups by URI or
 * VirtualFile first find the owning root, caching it in two maps, then let that root convert the
 * value through its own caches. reloadRoots rebuilds the roots from the module, reports added,
 * deleted or updated URIs, and clears the lookup caches whenever it reports anything.
 */
package com.privavik.codetogether.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileChange;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.util.IgnoreController;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class ModuleMapping {
    public final Module module;
    private final String rootUri;
    /**
     * Lazily filled by getRoot(VirtualFile); cleared only when reloadRoots reports at least one
     * change.
     */
    private final Map<VirtualFile, RootReference> fileToRoot = new HashMap<>();
    private final Map<String, RootReference> uriToRoot = new HashMap<>();
    /**
     * Insertion order follows the content entries, so getRoot's findFirst picks the earliest
     * matching root and getModuleFileStat lists roots in entry order.
     */
    private final Set<RootReference> rootRefs = new LinkedHashSet<>();
    private final IgnoreController ignoreController;

    /**
     * Reassigned by reloadRoots when the module switches between one root and several.
     */
    private String moduleUri;

    private ModuleMapping(Module module, String rootUri, IgnoreController ignoreController) throws URISyntaxException {
        this.module = module;
        this.rootUri = rootUri;
        this.ignoreController = ignoreController;

        ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
        boolean singleRoot = contentEntries.length == 1;
        for (ContentEntry entry : contentEntries) {
            // Recomputed per entry from the roots already built, so two roots with equally named
            // folders get distinct URIs, e.g. base/app/src and base/app/src-1. Entries without a
            // folder are dropped by create, so rootRefs can hold fewer roots than contentEntries.
            Set<String> usedUris = rootRefs.stream().map(ref->ref.rootUri).collect(Collectors.toSet());
            RootReference.create(entry, rootUri, module, usedUris, singleRoot).ifPresent(rootRefs::add);
        }

        String uriString = rootUri + '/' + module.getName();
        // The multi-argument URI constructor percent-encodes characters illegal in a path, so a
        // module named "my app" yields base/my%20app.
        moduleUri = new URI(null, null, uriString, null).toString();
    }

    public static Optional<ModuleMapping> create(Module module, String rootUri, IgnoreController ignoreController) {
        try {
            // A URISyntaxException is logged and turned into an empty Optional, so callers must
            // handle a module that could not be mapped.
            return Optional.of(new ModuleMapping(module, rootUri, ignoreController));
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
        }
        return Optional.empty();
    }

    public synchronized FileStat getModuleFileStat() {
        // A synthetic directory with lastModification 0 whose children are the root stats; those
        // root stats carry no children of their own.
        FileStat[] rootStats = rootRefs.stream().map(RootReference::getFileStat).toArray(FileStat[]::new);

        FileStat stat = new FileStat();
        stat.uri = moduleUri;
        stat.lastModification = 0;
        stat.isDirectory = true;
        stat.children = rootStats;

        return stat;
    }

    public synchronized VirtualFile toFile(String uri) throws FileNotFoundException {
        RootReference rootRef = getRoot(uri);
        // Throws when no root owns the URI or when that root cannot resolve it to an existing file
        // under its folder.
        return rootRef.toFile(uri).orElseThrow(()->new FileNotFoundException("File for " + uri + " could not be found"));
    }

    public synchronized FileStat getStat(VirtualFile file, int depth) throws FileNotFoundException {
        // Throws when no root contains the file, or when the file is ignored or excluded.
        return getStat(file, getRoot(file), depth).orElseThrow(()->new FileNotFoundException("File " + file.getPath() + " is excluded"));
    }

    public synchronized FileStat getStat(String uri, int depth) throws FileNotFoundException {
        // Expects uri to begin with moduleUri, as checked by contains(String); a shorter uri makes
        // substring throw.
        String relativeUri = uri.substring(moduleUri.length());
        // With several roots the module URI names no real folder, so the synthetic module stat
        // answers it; with one root the root URI is the module URI and toFile resolves it to the
        // root folder.
        if (relativeUri.isEmpty() && !isSingleRoot()) {
            return getModuleFileStat();
        } else {
            VirtualFile file = toFile(uri);
            return getStat(file, depth);
        }
    }

    /**
     * Checks if the URI points to a file in this module
     * @param uri the resource identifier
     * @return true if the URI points to a file in the module.
     */
    public boolean contains(String uri) {
        // Requiring "/" after the prefix keeps base/app from claiming base/app2/x.
        return uri.equals(moduleUri) || uri.startsWith(moduleUri + "/");
    }

    public synchronized boolean contains(VirtualFile file) {
        // A file under an excluded folder or with an excluded name gives false.
        return rootRefs.stream().anyMatch(ref->ref.contains(file));
    }
    
    public synchronized String toURI(VirtualFile file) {
        try {
            // A file outside every root is logged and gives null.
            return getRoot(file).toURI(file);
        } catch (FileNotFoundException e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }

    /**
     * Reloads the roots of this module and returns the resulting changes.
     */
    public synchronized List<FileChange> reloadRoots() {
        List<FileChange> changes = new ArrayList<>();

        ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
        // This flag comes from the entry count, not from how many roots were built, so it also
        // decides whether root names appear in the URIs.
        boolean singleRoot = contentEntries.length == 1;

        Set<RootReference> newRefs = new LinkedHashSet<>();
        for (ContentEntry entry : contentEntries) {
            Set<String> usedUris = newRefs.stream().map(ref->ref.rootUri).collect(Collectors.toSet());
            RootReference.create(entry, rootUri, module, usedUris, singleRoot).ifPresent(newRefs::add);
        }

        // Moving between exactly one root and several changes the URI layout, since root names
        // appear or vanish, so the roots are not compared one by one.
        if ((rootRefs.size() == 1 && newRefs.size() > 1)
                || (rootRefs.size() > 1 && newRefs.size() == 1)) {
            // the scope has changed!
            RootReference newSingleRef = newRefs.toArray(new RootReference[0])[0];
            // Going from 2 roots to 1, the new root's URI is normally base/app, equal to
            // moduleUri, so a single UPDATED is sent; it differs, giving DELETED then ADDED, when
            // module.getName() now returns another name.
            String newModuleUri = newRefs.size() == 1 ? newSingleRef.rootUri : moduleUri;
            if (moduleUri.equals(newModuleUri)) {
                FileChange change = new FileChange();
                change.uri = newModuleUri;
                change.type = FileChange.UPDATED;
                changes.add(change);
            } else {
                FileChange removeChange = new FileChange();
                removeChange.uri = moduleUri;
                removeChange.type = FileChange.DELETED;
                changes.add(removeChange);

                FileChange addChange = new FileChange();
                addChange.uri = newModuleUri;
                addChange.type = FileChange.ADDED;
                changes.add(addChange);
            }
            moduleUri = newModuleUri;
        } else {
            // Starts with every current root; each one matched by an equal new root is removed, so
            // the rest are reported as deleted.
            Set<RootReference> oldRefs = new HashSet<>(rootRefs);

            for (RootReference newRef : newRefs) {
                // Matched by folder only; equals below also compares excluded folders and
                // patterns.
                Optional<RootReference> match = rootRefs.stream().filter(ref -> ref.rootFile.equals(newRef.rootFile)).findAny();
                if (!match.isPresent()) {
                    // root has been added
                    FileChange change = new FileChange();
                    change.uri = newRef.rootUri;
                    change.type = FileChange.ADDED;
                    changes.add(change);
                } else {
                    RootReference existingRef = match.get();
                    if (existingRef.equals(newRef)) {
                        // This root hasn't changed
                        oldRefs.remove(match.get());
                    } else {
                        // This root has changed
                        FileChange change = new FileChange();
                        // The module URI is reported rather than the root URI, so clients refresh
                        // the whole module.
                        change.uri = moduleUri;
                        change.type = FileChange.UPDATED;
                        changes.add(change);
                        // One changed root reports the whole module as changed, which covers any
                        // other difference, so the loop stops and no root is reported as removed.
                        oldRefs.clear();
                        break;
                    }
                }
            }

            for (RootReference oldRef : oldRefs) {
                FileChange change = new FileChange();
                change.uri = oldRef.rootUri;
                change.type = FileChange.DELETED;
                changes.add(change);
            }
        }

        // With no changes the old RootReference objects and their caches stay in place; otherwise
        // roots are swapped and both lookup caches emptied because they point at old roots.
        if (changes.size() > 0) {
            rootRefs.clear();
            rootRefs.addAll(newRefs);
            uriToRoot.clear();
            fileToRoot.clear();
        }

        return changes;
    }

    /** Returns true, if the given module is completely contained in this module,
     * which means all content roots of the given module are subfolders of some content root of this module
     * @param contains the module to check
     * @return true if all content roots of the given module are subfolders of this module's content roots
     */
    public boolean contains(Module contains) {
        // Compares content root URLs as strings; the "/" suffix means a root equal to one of this
        // module's roots does not count as contained, and a module without roots is never
        // contained.
        String[] rootUrls = ModuleRootManager.getInstance(contains).getContentRootUrls();
        if (rootUrls.length == 0) {
            return false;
        } else {
            String[] parentUrls = ModuleRootManager.getInstance(module).getContentRootUrls();
            for (String rootUrl : rootUrls) {
                if (Arrays.stream(parentUrls).noneMatch(url -> rootUrl.startsWith(url + "/"))) {
                    return false;
                }
            }
            return true;
        }
    }

    public String getModuleUri() {
        return moduleUri;
    }

    private RootReference getRoot(VirtualFile file) throws FileNotFoundException {
        RootReference rootRef = fileToRoot.get(file);
        if (rootRef == null) {
            // The first root in entry order wins when roots nest; the result is cached per file.
            rootRef = rootRefs.stream().filter(root->root.contains(file)).findFirst().orElseThrow(()->new FileNotFoundException("Content Root for " + file.getPath() + " could not be found"));
            fileToRoot.put(file, rootRef);
        }

        return rootRef;
    }

    private RootReference getRoot(String uri) throws FileNotFoundException {
        RootReference rootRef = uriToRoot.get(uri);
        if (rootRef == null) {
            // The cache is keyed by the full URI string, so each distinct URI asked for adds an
            // entry until the next reload that reports a change.
            rootRef = rootRefs.stream().filter(root->root.contains(uri)).findFirst().orElseThrow(()->new FileNotFoundException("Content Root for " + uri + " could not be found"));
            uriToRoot.put(uri, rootRef);
        }
        return rootRef;
    }

    private Optional<FileStat> getStat(VirtualFile file, RootReference rootRef, int depth) {
        // Ignored or excluded files give an empty result, which callers turn into an exception or
        // skip.
        if (ignoreController.isIgnored(file) || rootRef.isExcluded(file)) {
            return Optional.empty();
        } else {
            return Optional.of(file.isDirectory() ? createDirectoryStat(file, rootRef, depth) : createFileStat(file, rootRef));
        }
    }

    private FileStat createFileStat(VirtualFile file, RootReference rootRef) {
        FileStat stat = new FileStat();
        stat.uri = rootRef.toURI(file);
        stat.lastModification = file.getModificationStamp();
        stat.isDirectory = false;
        stat.size = file.getLength();
        return stat;
    }

    private FileStat createDirectoryStat(VirtualFile directory, RootReference rootRef, int depth) {
        FileStat stat = new FileStat();

        stat.uri = rootRef.toURI(directory);
        if (stat.uri.endsWith("/")) { // the root folder must not end in "/"
            stat.uri = stat.uri.substring(0, stat.uri.length() - 1);
        }

        stat.lastModification = directory.getModificationStamp();
        stat.isDirectory = true;

        // depth counts levels of children: 0 leaves children unset, 1 lists direct children
        // without their children, and each recursion below passes depth - 1.
        if (depth > 0) {
            List<FileStat> children = new ArrayList<>();

            Arrays.stream(directory.getChildren()).forEach(child -> {
                if (ignoreController.isIgnored(child)) {
                    return;
                }

                if (rootRef.isExcluded(child)) {
                    return;
                }

                if (child.equals(directory)) {
                    // the root folder should not list itself as its child
                    return;
                }

                getStat(child, rootRef, depth - 1).ifPresent(children::add);
            });
            stat.children = children.toArray(new FileStat[0]);
        }
        return stat;
    }

    public boolean isSingleRoot() {
        // Counts built roots, which can differ from the singleRoot flag used to build URIs when an
        // entry has no folder.
        return rootRefs.size() == 1;
    }

    public List<VirtualFile> getRootFiles() {
        return rootRefs.stream().map(RootReference::getRootFile).collect(Collectors.toList());
    }

    @Nullable
    public String getRootName(VirtualFile root) {
        // Gives null both for a folder that is not one of this module's roots and for a root whose
        // name cannot be taken from its URI.
        Optional<RootReference> match = rootRefs.stream().filter(ref -> ref.getRootFile().equals(root)).findAny();
        if (match.isPresent()) {
            return match.get().getRootName();
        } else {
            return null;
        }
    }

    public boolean isEmpty() {
        return rootRefs.size() == 0;
    }

    /**
     * One content root: its folder, its URI, the exclusion rules taken from its entry, and caches
     * between file paths and URIs.
     */
    private static class RootReference {
        public final String rootUri;
        private final String rootDecodedUri;
        private final VirtualFile rootFile;

        /**
         * Keyed by file path and by URI text; Collections.synchronizedMap makes each single get,
         * put or remove synchronized on the map.
         */
        protected final Map<String, String> fileToUriCache;
        protected final Map<String, String> uriToFileCache;

        /**
         * Folder URLs with a trailing "/", so the prefix test in isExcluded does not hit a sibling
         * such as out2 for out.
         */
        protected final List<String> excludedFolders;
        /**
         * Glob matchers tested against the file name only, the entry's patterns followed by fixed
         * project-file patterns.
         */
        protected final List<PathMatcher> excludedNames;
        /**
         * Kept as raw strings for equals and hashCode only.
         */
        private final List<String> excludedPatterns;

        private RootReference(ContentEntry entry, String moduleUri, Module module, Set<String> usedUris, boolean singleRoot) throws Exception {
            fileToUriCache = Collections.synchronizedMap(new HashMap<>());
            uriToFileCache = Collections.synchronizedMap(new HashMap<>());
            excludedFolders = new ArrayList<>();
            excludedNames = new ArrayList<>();
            excludedPatterns = new ArrayList<>(entry.getExcludePatterns());

            rootFile = entry.getFile();
            assert rootFile != null; // create() handles null

            // The moduleUri parameter receives ModuleMapping's base rootUri, so this builds the
            // same string as ModuleMapping.moduleUri before any root name is added.
            String uriString = moduleUri + '/' + module.getName();
            if (!singleRoot) { // the root name is only part of the URI when there are several roots
                uriString += '/' + rootFile.getName();
            }

            URI uri = new URI(null, null, uriString, null);
            rootUri = getUniqueUri(uri.toString(), usedUris);
            // Decoded form of rootUri: toFile strips it from a decoded request URI and toURI
            // prepends it to a relative path, so both compare decoded text.
            rootDecodedUri = toDecodedUri(new URI(rootUri));

            List<String> folders = Arrays.stream(entry.getExcludeFolderFiles()).map(f -> f.getUrl() + '/').collect(Collectors.toList());
            excludedFolders.addAll(folders);

            FileSystem fs = FileSystems.getDefault();

            // An invalid glob makes getPathMatcher throw, which create logs before dropping this
            // root.
            List<PathMatcher> namePatterns = entry.getExcludePatterns().stream().map(p -> fs.getPathMatcher("glob:" + p)).collect(Collectors.toList());
            excludedNames.addAll(namePatterns);

            // These match by name at any depth, hiding IDE project files and any folder named
            // .idea.
            excludedNames.add(fs.getPathMatcher("glob:*.iml"));
            excludedNames.add(fs.getPathMatcher("glob:*.ipr"));
            excludedNames.add(fs.getPathMatcher("glob:*.iws"));
            excludedNames.add(fs.getPathMatcher("glob:.idea"));
        }

        /**
         * A missing folder or any failure in the constructor gives an empty Optional, so the root
         * is left out.
         */
        public static Optional<RootReference> create(ContentEntry entry, String moduleUri, Module module, Set<String> usedUris, boolean singleRoot) {
            if (entry.getFile() == null) {
                return Optional.empty();
            } else {
                try {
                    return Optional.of(new RootReference(entry, moduleUri, module, usedUris, singleRoot));
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                    return Optional.empty();
                }
            }
        }

        public boolean contains(VirtualFile file) {
            // The "/" suffix stops /p/src from claiming /p/src2/x; excluded files count as not
            // contained.
            return !isExcluded(file) && (rootFile.equals(file) || file.getPath().startsWith(rootFile.getPath() + '/'));
        }

        public boolean contains(String uri) {
            return rootUri.equals(uri) || uri.startsWith(rootUri + '/');
        }

        public VirtualFile getRootFile() {
            return rootFile;
        }

        @Nullable
        public String getRootName() {
            // of the last segment of the URI
            int index = rootUri.lastIndexOf('/');
            // For base/app/src this gives src; a URI ending in "/" or with its only slash at index
            // 0 gives null.
            if (index > 0 && index < rootUri.length() - 1) { // not simple cases "", "/", "/.+/"
                return rootUri.substring(index + 1);
            } else {
                return null;
            }
        }

        public Optional<VirtualFile> toFile(String uriTxt) {
            // The cache stores a file path; if that path no longer resolves the entry is dropped
            // and the URI is resolved again.
            String cache = uriToFileCache.get(uriTxt);
            if (cache != null) {
                VirtualFile file = LocalFileSystem.getInstance().findFileByPath(cache);
                if (file != null) {
                    return Optional.of(file);
                } else {
                    uriToFileCache.remove(uriTxt);
                }
            }

            try {
                URI uri = new URI(uriTxt);
                String encodedUri = toDecodedUri(uri);
                // Assumes the decoded URI starts with rootDecodedUri; for base/app/src/a.txt under
                // root base/app/src the rest is /a.txt, and an empty rest means the root folder
                // itself.
                String relativeToRoot = encodedUri.substring(this.rootDecodedUri.length());
                VirtualFile file = relativeToRoot.isEmpty() ? rootFile : this.rootFile.findFileByRelativePath(relativeToRoot);
                // Non-strict isAncestor accepts the root itself and rejects any result not lying
                // under rootFile.
                if (file != null && VfsUtilCore.isAncestor(rootFile, file, false)) {
                    uriToFileCache.put(uriTxt, file.getPath());
                    return Optional.of(file);
                }
            } catch (Exception e) {
                // Any failure, including a URI shorter than the root prefix, is logged and gives
                // an empty result.
                CodeTogetherCore.log(e);
            }
            return Optional.empty();
        }

        private String toURI(VirtualFile file) {
            String cache = fileToUriCache.get(file.getPath());
            if (cache != null) {
                return cache;
            }

            try {
                String fullPath = file.getPath();
                String rootPath = rootFile.getPath();
                // Assumes the file lies under rootFile; root /p/src and file /p/src/a b.txt give
                // /a b.txt, which is joined to the decoded root, backslashes turned into slashes,
                // and re-encoded so the space becomes %20.
                String relative = fullPath.substring(rootPath.length());
                String path = getNormalizedString(rootDecodedUri + relative);
                String uri = new URI(null, null, path, null).toString();

                fileToUriCache.put(file.getPath(), uri);

                return uri;
            } catch (Exception e) {
                // Rethrown unchecked; ModuleMapping.toURI catches only FileNotFoundException, so
                // this reaches its callers.
                throw new IllegalArgumentException("Could not create URI for: " + file.getPath());
            }
        }

        public FileStat getFileStat() {
            // Lists the root as a directory with lastModification 0 and no children; getStat must
            // be used to descend.
            FileStat stat = new FileStat();

            stat.uri = rootUri;
            stat.lastModification = 0;
            stat.isDirectory = true;

            return stat;
        }

        public boolean isExcluded(VirtualFile file) {
            // check if the file or folder matches any of the exclusion criteria
            String path = file.getUrl();

            if (file.isDirectory()) {
                path += '/';
            }

            if (excludedFolders.stream().anyMatch(path::startsWith)) {
                return true;
            }

            if (excludedNames.size() > 0) {
                Path name = Paths.get(file.getName());
                // Name globs apply to files and folders alike, checked on the bare name.
                return excludedNames.stream().anyMatch(p->p.matches(name));
            }

            return false;
        }

        /**
         * Ignores rootUri and the caches, so reloadRoots treats a root with the same folder and
         * exclusions as unchanged even if its URI would now differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RootReference that = (RootReference) o;
            return rootFile.equals(that.rootFile) &&
                    excludedFolders.equals(that.excludedFolders) &&
                    excludedPatterns.equals(that.excludedPatterns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rootFile, excludedFolders, excludedPatterns);
        }
        
        private String toDecodedUri(URI uri) {
            // getSchemeSpecificPart returns the decoded form, so %20 becomes a space.
            return uri.getScheme()+ ":" + uri.getSchemeSpecificPart();
        }

        private String getNormalizedString(String path) {
            return path.replace('\\', '/');
        }

        /**
         * The suffix is added to the original URI, not chained: base/app/src, then base/app/src-1,
         * then base/app/src-2.
         */
        private String getUniqueUri(String uri, Set<String> usedUris) {
            int suffix = 1;
            String uniqueUri = uri;

            while (usedUris.contains(uniqueUri)) {
                uniqueUri = uri + "-" + suffix;
                ++suffix;
            }
            return uniqueUri;
        }
    }

}
