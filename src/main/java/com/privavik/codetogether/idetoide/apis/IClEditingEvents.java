package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;
import com.privavik.codetogether.idetoide.services.ClEditingEventsHandler;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Incoming editing events from the session, keyed by document uri.
 */
public interface IClEditingEvents extends IClDirectIncomingAPI {
	void saved(String uri, String text);

	void formatted(String uri);

	void sync(String uri);

	void syncMulti(String[] uris);

	void closed(String uri, String participantId);

	void closedAndReverted(String uri, String participantId);

	/**
	 * Applies a patch that moves the document from revisionFrom to revisionTo; originatorId
	 * identifies the participant who made the change.
	 */
	void patched(String uri, RevisionId revisionFrom,
			RevisionId revisionTo, String patch, String originatorId);

	/**
	 * Runs the runnable without changing which participant holds control of editing.
	 */
	void runWithoutChangingControl(Runnable runnable);

	interface RunOnEditor {
		void run(ClEditingEventsHandler.EditorHandle editor);
	}
	
	void runInEditor(String uri, boolean createIfNeeded, boolean activate, RunOnEditor run);
	
	/**
	 * The applyingEdit flag marks the call that applies a remote patch; later calls queue behind it.
	 */
	void runInEditor(String uri, boolean createIfNeeded, boolean activate, boolean applyingEdit, RunOnEditor run);

	void injectPositionContext(String uri, TextDocumentPositionParams position);
	
	void injectRangeContext(String uri, CallHierarchyItem item);
	
	/**
	 * Returns an int offset that is worked out from the given context and its line number.
	 */
	int resolvePositionContext(String uri, int line, PositionContext context);
}
