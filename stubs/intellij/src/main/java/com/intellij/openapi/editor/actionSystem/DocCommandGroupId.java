// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.editor.Document;

/** Identifies a group of commands on one document; a new id each call. */
public final class DocCommandGroupId {
	private final Document document;

	private DocCommandGroupId(Document document) {
		this.document = document;
	}

	public static DocCommandGroupId noneGroupId(Document document) {
		return new DocCommandGroupId(document);
	}

	public Document getDocument() {
		return document;
	}
}
