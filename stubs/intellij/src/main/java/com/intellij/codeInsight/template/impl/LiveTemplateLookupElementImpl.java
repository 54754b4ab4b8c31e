// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template.impl;

import org.jetbrains.annotations.NotNull;

public class LiveTemplateLookupElementImpl extends LiveTemplateLookupElement {
	private final TemplateImpl template;

	public LiveTemplateLookupElementImpl(@NotNull TemplateImpl template, @NotNull String lookupString) {
		super(lookupString);
		this.template = template;
	}

	public @NotNull TemplateImpl getTemplate() {
		return template;
	}
}
