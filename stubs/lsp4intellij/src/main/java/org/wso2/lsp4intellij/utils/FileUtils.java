// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.utils;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

/** File and URI helpers. */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file for an LSP URI, through VirtualFileManager.findFileByUrl. A "file:" URI is decoded to its path and looked
     * up first in the session file system (session files are "file:///&lt;session id&gt;/..."), then in the local one.
     * Null when nothing is found or the URI is malformed.
     */
    public static VirtualFile virtualFileFromURI(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        VirtualFileManager manager = VirtualFileManager.getInstance();
        if (uri.startsWith("file:")) {
            String path;
            try {
                path = new URI(uri).getPath();
            } catch (URISyntaxException e) {
                return null;
            }
            if (path == null || path.isEmpty()) {
                return null;
            }
            VirtualFile file = manager.findFileByUrl(SessionFileSystem.PROTOCOL + "://" + path);
            return file != null ? file : manager.findFileByUrl("file://" + path);
        }
        return manager.findFileByUrl(uri);
    }

    /** The "file:" URI of the project's base directory, or null when the project has none. */
    public static String projectToUri(Project project) {
        String basePath = project != null ? project.getBasePath() : null;
        if (basePath == null) {
            return null;
        }
        return Paths.get(basePath).toAbsolutePath().toUri().toString();
    }
}
