// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
// The stand-in bundles one plain language configuration for every "source." scope: the brackets {}, [] and (), no
// on-enter rules; other scopes answer with nothing (null).
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

import java.util.List;

/** The brackets and on-enter rules of the language configurations, by TextMate scope. */
public final class LanguageConfigurationsRegistry {

    /** The brackets configured for the scope, or null when the scope has no configuration. */
    public List<CharacterPair> getBrackets(String scopeSelector) {
        return scopeSelector.startsWith("source.")
                ? List.of(new CharacterPair("{", "}"), new CharacterPair("[", "]"), new CharacterPair("(", ")")) : null;
    }

    /** The on-enter rules configured for the scope, or null when the scope has no configuration. */
    public List<OnEnterRule> getEnterRules(String scopeSelector) {
        return null;
    }
}
