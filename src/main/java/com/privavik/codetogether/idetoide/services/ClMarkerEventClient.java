/*
 * Shows remote diagnostics as markers in local editors through the LSP client. setMarkers decrypts
 * and parses the incoming JSON, caches the array by location and publishes it. Publishing is
 * skipped when no open editor manager exists for the URI, so editorOpened republishes any cached
 * non-empty array when an editor for that location opens. init registers this object for editor
 * events under the session uuid and dispose unregisters it.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.Diagnostic;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClMarkerEventsClient;
import com.privavik.eclipse.lsp4j.DiagnosticSeverity;
import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.wso2.lsp4intellij.IEditorEventManagerListener;
import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;
import org.wso2.lsp4intellij.editor.EditorEventNotifier;

public class ClMarkerEventClient extends AbstractIncomingAPI implements IClMarkerEventsClient, IEditorEventManagerListener {
	
	/**
	 * The list of markers is cached per file, so that when a file becomes available,
	 * we can show correct markers.
	 */
	private final Map<String, Diagnostic[]> markerCache = new HashMap<>();

	@Override
	public void setMarkers(String location, String owner, String markerEncryptedJson) {
		String markerJson = session.decrypt(markerEncryptedJson, false);
		Diagnostic[] diagnostics = JsonUtil.fromJson(markerJson, Diagnostic[].class);
		// Each call replaces the array for that location, so an empty array still overwrites older
		// markers and editorOpened then has nothing to republish.
		markerCache.put(location, diagnostics);
		doPublishDiagnostics(location, diagnostics);
	}
	
	@Override
	public void editorOpened(EditorEventManager manager) {
		String location = manager.getIdentifier().getUri();
		Diagnostic[] cachedDiagnostics = markerCache.get(location);
		if (cachedDiagnostics != null && cachedDiagnostics.length > 0) {
			doPublishDiagnostics(location, cachedDiagnostics);
		}
	}

	@Override
	public void init(IClBackendConnection connection) {
		super.init(connection);
		// Registration uses session.uuid, which is only set by super.init, so that call must come
		// first.
		EditorEventNotifier.addListener(session.uuid, this);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		EditorEventNotifier.removeListener(session.uuid, this);
	}
	
	@Override
	public Participant getParticipant() {
		return session.participant;
	}
	
	private void doPublishDiagnostics(String uri, Diagnostic[] diagnostics) {
		// Without a language server wrapper for the project there is no request manager to publish
		// through, so the diagnostics remain only in the cache.
		LanguageServerWrapper server = IntellijLanguageClient.getServerWrapperFor(session.project);
		if (server == null) {
			return;
		}
		
		EditorEventManager manager = EditorEventManagerBase.forUri(uri);
		if (manager == null || !manager.isOpen()) {
			return;
		}
		
		PublishDiagnosticsParams params = new PublishDiagnosticsParams();
		params.setUri(uri);
		params.setDiagnostics(Arrays.stream(diagnostics).map(original -> {
			com.privavik.eclipse.lsp4j.Diagnostic result = new com.privavik.eclipse.lsp4j.Diagnostic();
			result.setRange(original.range);
			// The numeric severity follows the LSP numbering of Error 1, Warning 2, Information 3
			// and Hint 4.
			result.setSeverity(DiagnosticSeverity.forValue(original.severity));
			result.setSource(original.source);
			// A code of any type is converted to its string form, and a null code leaves the field
			// unset.
			if (original.code != null)
				result.setCode(String.valueOf(original.code));
			result.setMessage(original.message);
			return result;
		}).collect(Collectors.toList()));
		
		server.getRequestManager().publishDiagnostics(params);
	}
}
