package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.jsonrpc.validation.NonNull;

/**
 * parameters passed to the server when a completion item is about to be inserted; the
 * document and position come from the base class
 */
public class CompletionAboutToBeInsertedParams extends TextDocumentPositionParams {
    /**
     * The NonNull markers only annotate the fields; the setters accept null without checking.
     */
    @NonNull
    private String id;

    @NonNull
    private String participantId;

    /**
     * Plain accessors; no copying or validation is done on set or get.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Both getters return null until the matching setter has run, since no constructor or default
     * sets these fields.
     */
    public String getId() {
        return id;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getParticipantId() {
        return participantId;
    }
}
