package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult;
import com.privavik.codetogether.comms.IDirectIncomingAPI;
import com.privavik.codetogether.services.EditingService;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

/**
 * Incoming editing requests. Most take a path and throw FileNotFoundException when the path cannot
 * be found.
 */
public interface IEditingService extends IDirectIncomingAPI {
	void save(String file) throws FileNotFoundException;
	void close(String uri, String authorId) throws FileNotFoundException;
	void closeAndRevert(String uri, String authorId) throws FileNotFoundException;
	void format(String file) throws FileNotFoundException;
	void runWithoutChangingControl(Runnable codeBlock);
    /**
     * Applies the patch by authorId that moves the file from fromRev to toRev. The result arrives
     * asynchronously.
     */
    CompletableFuture<TextDocumentContentChangeResult> patch(String uri, RevisionId fromRev, RevisionId toRev,
			String patch, String authorId) throws FileNotFoundException;
	
	// IntelliJ specific code - effectively runs the command with an editor open on the file given by path
	void runInEditor(String path, boolean createIfNeeded, boolean activate, RunOnEditor run) throws FileNotFoundException;
	/**
	 * This overload also takes applyingEdit; the shorter form does not pass it.
	 */
	void runInEditor(String path, boolean createIfNeeded, boolean activate, boolean applyingEdit, RunOnEditor run) throws FileNotFoundException;
	
	void internalActivate(TextEditor editor, Project project);

	/**
	 * Callback that receives a handle to the open editor.
	 */
	interface RunOnEditor {
		void run(EditingService.EditorHandle handle);		
	}

	/**
	 * There is one overload for each range-carrying type used in the session.
	 */
	void injectRangeContext(String path, TextEdit edit);
	void injectRangeContext(String path, Location location);
	void injectRangeContext(String path, TypeHierarchyItem item);
	void injectRangeContext(String path, CallHierarchyItem item);

	int resolvePositionContext(TextDocumentPositionParams value);
	int resolvePositionContext(String path, PositionContext context);

}
