// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

/** An Enter action together with the indentation it starts from. */
public final class EnterActionAndIndent {
    private final EnterAction enterAction;
    private final String indentation;

    public EnterActionAndIndent(EnterAction enterAction, String indentation) {
        this.enterAction = enterAction;
        this.indentation = indentation;
    }

    public EnterAction getEnterAction() {
        return enterAction;
    }

    public String getIndentation() {
        return indentation;
    }
}
