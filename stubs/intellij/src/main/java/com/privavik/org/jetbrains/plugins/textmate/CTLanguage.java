// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.privavik.org.jetbrains.plugins.textmate.psi.TextMateFile;

/** The language of session files (all of them have CTFileType); their PSI files are TextMateFiles. */
public final class CTLanguage extends Language {

    public static final String ID = "CT";

    public static final CTLanguage LANGUAGE = new CTLanguage();

    static {
        LanguageParserDefinitions.INSTANCE.addExplicitExtension(LANGUAGE, TextMateFile::new);
    }

    private CTLanguage() {
        super(ID);
    }
}
