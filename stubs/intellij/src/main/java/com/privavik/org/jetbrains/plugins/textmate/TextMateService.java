// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate;

import com.privavik.org.jetbrains.plugins.textmate.language.configurations.LanguageConfigurationsRegistry;

/** The TextMate support of the host: here only its registry of language configurations. */
public final class TextMateService {

    private static final TextMateService INSTANCE = new TextMateService();

    private final LanguageConfigurationsRegistry configurationsRegistry = new LanguageConfigurationsRegistry();

    private TextMateService() {
    }

    public static TextMateService getInstance() {
        return INSTANCE;
    }

    public LanguageConfigurationsRegistry getConfigurationsRegistry() {
        return configurationsRegistry;
    }
}
