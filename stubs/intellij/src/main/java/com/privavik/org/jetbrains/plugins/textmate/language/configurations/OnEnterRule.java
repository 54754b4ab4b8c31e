// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

import java.util.regex.Pattern;

/**
 * A rule of a language configuration: when the text before the caret matches beforeText (and, if given, the text
 * after the caret matches afterText), pressing Enter performs the action.
 */
public final class OnEnterRule {
    private final Pattern beforeText;
    private final Pattern afterText;
    private final EnterAction action;

    /** The regexes are Java regular expressions; afterText may be null. */
    public OnEnterRule(String beforeText, String afterText, EnterAction action) {
        this.beforeText = Pattern.compile(beforeText);
        this.afterText = afterText != null ? Pattern.compile(afterText) : null;
        this.action = action;
    }

    public Pattern getBeforeText() {
        return beforeText;
    }

    public Pattern getAfterText() {
        return afterText;
    }

    public EnterAction getAction() {
        return action;
    }
}
