/*
 * Defines an abstract server definition bound to one file extension, which reports CTLanguage's id
 * as the language for every extension.
 */
package com.privavik.codetogether.idetoide.lsp;

import com.privavik.org.jetbrains.plugins.textmate.CTLanguage;

import org.wso2.lsp4intellij.client.languageserver.serverdefinition.LanguageServerDefinition;

public abstract class SessionServerDefinition extends LanguageServerDefinition {

	public SessionServerDefinition(String extension) {
		this.ext = extension;
	}

	@Override
	public String languageIdFor(String extension) {
		return CTLanguage.LANGUAGE.getID();
	}
}
