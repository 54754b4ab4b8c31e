/*
 * Converts line separators between LF and CRLF, and runs document edits while accounting for
 * read-only documents in a shared session. A writable document simply runs the edit, with
 * exceptions logged rather than thrown. For a non-writable document, the edit runs only when the
 * project has a session whose connection lacks write permission, and read-only is lifted for the
 * duration.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.util.LineSeparator;

import java.util.Optional;

public class DocumentUtils {

    public static String unixToWindows(String text) {
        return text.replace(LineSeparator.LF.getSeparatorString(), LineSeparator.CRLF.getSeparatorString());
    }

    public static String windowsToUnix(String text) {
        return text.replace(LineSeparator.CRLF.getSeparatorString(), LineSeparator.LF.getSeparatorString());
    }

    public static void writeInReadOnlySession(Project project, Document document, Runnable runnable) {
        if (document.isWritable()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
            return;
        }

        // Without a session for the project, the runnable is dropped without running.
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if (!session.isPresent()) {
            return;
        }

        IClBackendConnection connection = session.get().clientService.getConnection();
        if (!(connection.getPermissions().canWrite())) {
            // set read only to false, allowing write
            document.setReadOnly(false);
            try {
                runnable.run();
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            } finally {
                // always set it back to true, making it read only for users not allowed to write
                document.setReadOnly(true);
            }
        }
    }
}
