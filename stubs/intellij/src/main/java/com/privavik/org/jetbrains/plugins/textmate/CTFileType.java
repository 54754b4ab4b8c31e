// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

/** The file type of every session file; its language is CTLanguage. */
public final class CTFileType implements FileType {

    public static final CTFileType INSTANCE = new CTFileType();

    private CTFileType() {
    }

    @Override
    public String getName() {
        return CTLanguage.ID;
    }

    @Override
    public String getDescription() {
        return "Shared session file";
    }

    @Override
    public Icon getIcon() {
        return AllIcons.FileTypes.Text;
    }

    /** Read by the PSI layer to pick the files' language. */
    public Language getLanguage() {
        return CTLanguage.LANGUAGE;
    }
}
