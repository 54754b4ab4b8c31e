// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.daemon.impl.TextHighlighting;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.WeakHashMap;

/** One markup model per document and project, kept in the document's user data; the host's highlighting fills it. */
public final class DocumentMarkupModel {
	private static final Key<Map<Project, MarkupModelImpl>> MODELS = Key.create("DocumentMarkupModel.models");

	private DocumentMarkupModel() {
	}

	/** The document's model for the project; created when asked to, otherwise null if there is none. */
	public static MarkupModel forDocument(Document document, Project project, boolean create) {
		synchronized (document) {
			Map<Project, MarkupModelImpl> models = document.getUserData(MODELS);
			if (models == null) {
				if (!create) {
					return null;
				}
				models = new WeakHashMap<>();
				document.putUserData(MODELS, models);
			}
			MarkupModelImpl model = models.get(project);
			if (model == null && create && document instanceof DocumentImpl) {
				model = new MarkupModelImpl((DocumentImpl) document);
				models.put(project, model);
				TextHighlighting.highlight(document, model);
			}
			return model;
		}
	}
}
