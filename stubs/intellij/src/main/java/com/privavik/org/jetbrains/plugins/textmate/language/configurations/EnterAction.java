// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

/** What pressing Enter does to the new line: how to indent it, text to append, and indent characters to remove. */
public final class EnterAction {

    /** How the new line is indented relative to the line above. */
    public enum IndentAction {
        /** Same indentation. */
        None,
        /** One level more. */
        Indent,
        /** One level more on the new line, and the text after the caret goes to a further line at the old level. */
        IndentOutdent,
        /** One level less. */
        Outdent
    }

    private final IndentAction indentAction;
    private String appendText;
    private Integer removeText;

    public EnterAction(IndentAction indentAction) {
        this(indentAction, null, null);
    }

    public EnterAction(IndentAction indentAction, String appendText, Integer removeText) {
        this.indentAction = indentAction;
        this.appendText = appendText;
        this.removeText = removeText;
    }

    /** A copy, so that callers can change the append text without touching a rule's action. */
    public EnterAction copy() {
        return new EnterAction(indentAction, appendText, removeText);
    }

    public IndentAction getIndentAction() {
        return indentAction;
    }

    /** Text added after the indentation of the new line, or null. */
    public String getAppendText() {
        return appendText;
    }

    public void setAppendText(String appendText) {
        this.appendText = appendText;
    }

    /** Number of indentation characters to remove from the new line, or null. */
    public Integer getRemoveText() {
        return removeText;
    }
}
