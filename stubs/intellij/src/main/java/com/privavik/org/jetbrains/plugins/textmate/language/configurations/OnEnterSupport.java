// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides what Enter does from a language configuration's on-enter rules and brackets. Rules come first, in order:
 * the first rule whose beforeText finds a match in the text before the caret (and whose afterText, if any, finds one in
 * the text after it) gives the action. Otherwise brackets: text before the caret ending with an opening bracket gives
 * IndentOutdent when the text after the caret starts with the matching closing bracket, and Indent otherwise.
 * Otherwise no action (null).
 */
public final class OnEnterSupport {

    private final List<OnEnterRule> rules;
    private final List<BracketPatterns> brackets = new ArrayList<>();

    /** Either list may be null (none). */
    public OnEnterSupport(List<CharacterPair> brackets, List<OnEnterRule> rules) {
        this.rules = rules != null ? rules : Collections.emptyList();
        if (brackets != null) {
            for (CharacterPair pair : brackets) {
                if (pair.getLeft() != null && !pair.getLeft().isEmpty() && pair.getRight() != null && !pair.getRight().isEmpty()) {
                    this.brackets.add(new BracketPatterns(pair));
                }
            }
        }
    }

    /**
     * The action for Enter, a fresh copy the caller may change, or null when nothing applies. The line above is not
     * used by this model's rules.
     */
    public EnterAction onEnter(String oneLineAboveText, String beforeEnterText, String afterEnterText) {
        String before = beforeEnterText != null ? beforeEnterText : "";
        String after = afterEnterText != null ? afterEnterText : "";
        for (OnEnterRule rule : rules) {
            if (rule.getBeforeText().matcher(before).find()
                    && (rule.getAfterText() == null || rule.getAfterText().matcher(after).find())) {
                return rule.getAction().copy();
            }
        }
        for (BracketPatterns bracket : brackets) {
            if (bracket.openAtEnd.matcher(before).find()) {
                boolean closeFollows = bracket.closeAtStart.matcher(after).find();
                return new EnterAction(closeFollows ? EnterAction.IndentAction.IndentOutdent : EnterAction.IndentAction.Indent);
            }
        }
        return null;
    }

    private static final class BracketPatterns {
        final Pattern openAtEnd;
        final Pattern closeAtStart;

        BracketPatterns(CharacterPair pair) {
            openAtEnd = Pattern.compile(Pattern.quote(pair.getLeft()) + "\\s*$");
            closeAtStart = Pattern.compile("^\\s*" + Pattern.quote(pair.getRight()));
        }
    }
}
