/*
 * Computes the indentation for a new line in editors whose language is a kind of CTLanguage, using
 * TextMate bracket and on-enter rules for the scope at the caret. getLineIndent keeps the
 * outermost scope of the selector, and computeLineIndent asks getEnterAction for a rule result.
 * That result joins the preceding line's leading whitespace with the rule's append and remove
 * text. Only Indent and None actions produce a string, which normalizeIndent rewrites to the
 * editor's tab and space settings through a per-editor cache. Null is returned at any step where
 * no indent could be computed.
 */
package com.privavik.codetogether.idetoide.formatting;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.org.jetbrains.plugins.textmate.CTLanguage;
import com.privavik.org.jetbrains.plugins.textmate.TextMateService;
import com.privavik.org.jetbrains.plugins.textmate.editor.TextMateEditorUtils;
import com.privavik.org.jetbrains.plugins.textmate.language.configurations.CharacterPair;
import com.privavik.org.jetbrains.plugins.textmate.language.configurations.EnterAction;
import com.privavik.org.jetbrains.plugins.textmate.language.configurations.EnterActionAndIndent;
import com.privavik.org.jetbrains.plugins.textmate.language.configurations.OnEnterRule;
import com.privavik.org.jetbrains.plugins.textmate.language.configurations.OnEnterSupport;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClFileIndentProvider implements LineIndentProvider {
    
    /**
     * Tab size and insert-spaces settings per editor, filled lazily by normalizeIndent; weak keys
     * let a discarded editor be collected, and normalizeIndent also removes the entry when the
     * editor is disposed.
     */
    private final Map<Editor, TabSpacesInfo> tabSpacesInfoCache = new WeakHashMap<>();

    @Nullable
    @Override
    public String getLineIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset) {
        // The cast assumes every editor passed in is an EditorEx; a null selector means no
        // TextMate scope is known at the caret, so no indent is offered.
        CharSequence selector = TextMateEditorUtils.getCurrentScopeSelector((EditorEx) editor);
        if (selector != null) {
            String topSelector = selector.toString();
            // Only the outermost scope is used to look up rules: for "source.x meta.block" the
            // text before the first space, "source.x", is kept.
            int separatorIdx = topSelector.indexOf(" ");
            if( separatorIdx > -1) {
                topSelector = topSelector.substring(0, separatorIdx).trim();
            }
                return computeLineIndent(topSelector, editor, offset);
            }
        return null;
    }

    @Override
    public boolean isSuitableFor(@Nullable Language language) {
        // Null is rejected, and any language that is a kind of CTLanguage.LANGUAGE, including that
        // language itself, is handled.
        return language != null && language.isKindOf(CTLanguage.LANGUAGE);
    }
    
    private String computeLineIndent(@NotNull String selector, @NotNull Editor editor, int offset) {
        EnterActionAndIndent enterActionAndIndent = getEnterAction(selector, editor, offset);
        if( enterActionAndIndent != null) {
            EnterAction enterAction = enterActionAndIndent.getEnterAction();
            // Indent and None both give the base indentation plus the append text, which for
            // Indent defaults to a tab in getEnterAction; other actions such as IndentOutdent fall
            // through to null.
            switch (enterAction.getIndentAction()) {
                case Indent:
                case None:
                    return normalizeIndent(editor, enterActionAndIndent.getIndentation() + enterAction.getAppendText());
                default:
                    // skip other actions
                    break;
            }
        }
        
        return null;
    }
    
    private OnEnterSupport getOnEnterSupport(@NotNull String selector) {
        List<CharacterPair> brackets = TextMateService.getInstance().getConfigurationsRegistry().getBrackets(selector);
        List<OnEnterRule> onEnterRules = TextMateService.getInstance().getConfigurationsRegistry().getEnterRules(selector);
        // Support is built when at least one of the two lists exists; null is returned only when
        // the registry has neither for the selector.
        if( brackets == null && onEnterRules == null)
            return null;
        
        return new OnEnterSupport(brackets, onEnterRules);
    }
    
    private EnterActionAndIndent getEnterAction(@NotNull String selector, @NotNull Editor editor, int offset) {
        Document document = editor.getDocument();
        // The base indentation comes from the line above the offset, not from the line that holds
        // the offset.
        String indentation = getPrecedingLineLeadingWhitespaces(document, offset);
        OnEnterSupport onEnterSupport = getOnEnterSupport(selector);
        if( onEnterSupport == null)
            return null;
        try {
            int lineNumber = document.getLineNumber(offset);
            // The text before the caret starts at the previous line's start, so it spans that
            // line, its line break and the current line up to the offset; on the first line this
            // asks for line -1, and any exception from that is caught at the end, giving null.
            int lineStartOffset = document.getLineStartOffset(lineNumber - 1);
            int lineEndOffset = document.getLineEndOffset(lineNumber);
            String beforeEnterText = document.getText(new TextRange(lineStartOffset, offset));
            // Trailing whitespace is stripped, including the line break when the offset sits at a
            // line start, so rules matching the end of the text see its last non-blank character.
            beforeEnterText = beforeEnterText.replaceAll("\\s+$", "");
            String afterEnterText = document.getText(new TextRange(offset, lineEndOffset));
            // the text of the line above is not passed on
            String oneLineAboveText = "";
            EnterAction enterResult = null;
            // A failure inside the rule engine is logged and treated like no matching rule.
            try {
                enterResult = onEnterSupport.onEnter(oneLineAboveText, beforeEnterText, afterEnterText);
            } catch( Exception e) {
                CodeTogetherCore.log(e);
            }
            if( enterResult == null)
                return null;
            
            /* handle indent actions */
            if( enterResult.getAppendText() == null) {
                // Without append text from the rule, Indent and IndentOutdent add one tab and
                // other actions add nothing; normalizeIndent later turns the tab into spaces if
                // the editor inserts spaces.
                if( enterResult.getIndentAction() == EnterAction.IndentAction.Indent || enterResult.getIndentAction() == EnterAction.IndentAction.IndentOutdent)
                    enterResult.setAppendText("\t");
                else
                    enterResult.setAppendText("");
            }
            if( enterResult.getRemoveText() != null) {
                // removeText counts characters cut from the end of the inherited indentation:
                // "\t\t" with a count of 1 becomes "\t"; a count beyond the length throws and is
                // caught below, giving null.
                indentation = indentation.substring(0, indentation.length() - enterResult.getRemoveText());
            }
            
            return new EnterActionAndIndent(enterResult, indentation);
        } catch( Exception e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }
    
    private String getPrecedingLineLeadingWhitespaces(@NotNull Document document, int offset) {
        int lineNumber = document.getLineNumber(offset) - 1;
        if (lineNumber < 0)
            return "";
        String line = document.getText(new TextRange(document.getLineStartOffset(lineNumber), document.getLineEndOffset(lineNumber)));
        // "    foo" yields four spaces, and a line with no leading whitespace yields "".
        Matcher matcher = Pattern.compile("^\\s+").matcher(line);
        return matcher.find() ? matcher.group(0) : "";
    }

    private String normalizeIndent(@NotNull Editor editor, @NotNull String indentation) {
        TabSpacesInfo tabSpacesInfo = tabSpacesInfoCache.get(editor);
        // Settings are read once per editor; the dispose hook drops the entry so a closed editor
        // leaves nothing in the cache.
        if (tabSpacesInfo == null) {
            tabSpacesInfo = IndentUtils.getTabSpaces(editor);
            tabSpacesInfoCache.put(editor, tabSpacesInfo);
            EditorUtil.disposeWithEditor(editor, () -> tabSpacesInfoCache.remove(editor));
        }
        // Rewrites the combined indentation to the editor's tab size and tab-or-space choice, so
        // an appended "\t" fits files indented with spaces.
        return IndentUtils.normalizeIndentation(indentation, tabSpacesInfo.getTabSize(), tabSpacesInfo.isInsertSpaces());
    }
}
