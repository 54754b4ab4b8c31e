/*
 * Wraps one language-server completion item as an IntelliJ lookup entry. initialize derives the
 * shown text, type text, tail text and the string used for filtering, and returns null when no
 * usable string results. On selection, handleInsert builds a handler once that may ask the
 * session's completion service to resolve the item, finds the replacement range from the item's
 * position context, text edit or prefix, writes the text, then runs a live template for snippets,
 * applies additional edits and runs the item's command. The shouldResolve, shouldCallback, prefix
 * and positionContext fields are shared between initialize, resolve and the handler, so initialize
 * must run before any insertion.
 */
package org.wso2.lsp4intellij.contributors;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.CompletionAboutToBeInsertedParams;
import com.privavik.codetogether.apis.structs.CompletionData;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.apis.structs.CompletionInsertedParams;
import com.privavik.codetogether.apis.structs.InsertContextCompact;
import com.privavik.codetogether.idetoide.apis.IClCompletionService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.util.ClEditorUtils;
import com.privavik.eclipse.lsp4j.Command;
import com.privavik.eclipse.lsp4j.CompletionItem;
import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.InsertContext;
import com.privavik.eclipse.lsp4j.InsertTextFormat;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.DocumentUtil;
import com.intellij.util.LineSeparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.icon.LSPIconProvider;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.utils.DocumentUtils;

public class LSPLookupElement extends LookupElement {

    /**
     * Matches snippet tab stops of the form ${n:default}, ${n} or $n; the default may not contain
     * braces or a caret, so nested placeholders are not matched as one stop.
     */
    private static final Pattern SNIPPET_PATTERN = Pattern.compile("(\\$\\{\\d+:?([^{^}]*)}|\\$\\d+)");

    private final String uri;
    private final CompletionItem item;
    private final EditorEventManager manager;
    private final LookupElementPresentation presentation = new LookupElementPresentation();
    /**
     * Marks where completion started; the insert handler reads its start offset to locate the
     * prefix and to resolve the position context.
     */
    private final RangeMarker startRangeMarker;

    /**
     * Typed text before the caret; for stylesheet files it may be recomputed at insert time, and
     * applyChange uses its length when the insert range is empty.
     */
    private String prefix;
    /**
     * Both come from the item's data flags; shouldResolve is also forced on when the insert text
     * is just "$0".
     */
    private boolean shouldResolve, shouldCallback;
    private InsertHandler<LookupElement> insertHandler;
    /**
     * Replaced by a clone of the request's context after a successful resolve, so later offset
     * resolution uses what was sent to the service.
     */
    private PositionContext positionContext;
    /**
     * Stays null when initialize finds no usable text, in which case initialize returns null and
     * the element should not be offered.
     */
    private String lookupString;

    public LSPLookupElement(CompletionItem item, String prefix, RangeMarker startRangeMarker, PositionContext positionContext, EditorEventManager manager) {
        this.uri = manager.getIdentifier().getUri();
        this.item = item;
        this.prefix = prefix;
        this.manager = manager;
        this.startRangeMarker = startRangeMarker;
        this.positionContext = positionContext;
    }

    /**
     * Returns this when a non-empty lookup string can be derived, otherwise null. Text edits win
     * over insert text, which wins over the label, so filtering matches what will actually be
     * inserted.
     */
    public LookupElement initialize(LSPIconProvider iconProvider) {
        // CT: read data flag to see if this completion item requires to trigger further calls
        if (item.getData() instanceof CompletionData) {
            CompletionData completionData = (CompletionData)item.getData();
            shouldResolve = (completionData.flag & CompletionData.RESOLVE) != 0;
            shouldCallback = (completionData.flag & CompletionData.CALLBACK) != 0;
        }

        String tailText = null;
        final String detail = item.getDetail();
        String typeText = detail != null ? detail : "";
        final String insertText = item.getInsertText();
        final CompletionItemKind kind = item.getKind();
        //completions specified via textEdit take precedence over insertText and we need to take the completion
        // string from the textEdit to correctly filter them in the intellij's list
        final TextEdit textEdit = item.getTextEdit();
        String presentableText;
        String label = item.getLabel();

        // Splits "foo - bar" into label "foo" and tail text " bar"; only the first two pieces are
        // kept.
        if (label.indexOf(" - ") > 0) {
            String[] arr = label.split(" - ");
            label = arr[0];
            tailText = " " + arr[1];
        }

        // "count : int" gives label "count" and type "int". Otherwise a space splits the label,
        // e.g. "interface Derived(p1)" gives label "interface" and tail " Derived(p1)"; property
        // labels are left whole.
        if (label.indexOf(" : ") > 0) {
            String[]  arr = label.split(" : ");
            label = arr[0];
            typeText = arr[1];
        } else if (label.indexOf(' ') > 0 && kind != CompletionItemKind.Property) {
            // interface Base<T>(p1), interface Derived(p1, p2), interface Derived(..),
            // interface Derived(p1), interface Derived(p1), module Priority(boolean | number)
            String[]  arr = label.split(" ");
            label = arr[0];
            tailText = " " + arr[1];
        }

        if (StringUtils.isNotEmpty(label)) {
            presentableText = label;
        } else if (insertText != null) {
            presentableText = insertText;
        } else {
            presentableText = "";
        }
        final Icon icon = iconProvider.getCompletionIcon(kind);

        // An insert text of only "$0" carries no text of its own, so the item must be resolved to
        // get its real edit.
        shouldResolve = shouldResolve || "$0".equals(insertText);

        if (textEdit != null) {
            lookupString = textEdit.getNewText();
        } else if (StringUtils.isNotEmpty(insertText) && !"$0".equals(insertText)) {
            lookupString = insertText;
        } else if (StringUtils.isNotEmpty(label)) {
            lookupString = label;
            // Drops the signature from a label used as lookup string, e.g. "foo(int a)" becomes
            // "foo", so filtering only matches the name.
            if (lookupString.contains("(")) {
                String signature = lookupString.substring(lookupString.indexOf("("));
                lookupString = lookupString.substring(0, lookupString.length() - signature.length());
            }
        }

        // Covers a null label with no text edit or usable insert text, and a text edit with empty
        // new text.
        if (StringUtils.isEmpty(lookupString)) {
            return null;
        }

        // Marks plain text as a snippet when it contains tab stops, so the insert handler later
        // runs it as a template.
        if (item.getInsertTextFormat() == InsertTextFormat.Snippet || hasPlaceholders(lookupString)) {
            item.setInsertTextFormat(InsertTextFormat.Snippet);
        }

        if (kind == CompletionItemKind.Keyword) {
            presentation.setItemTextBold(true);
        }

        if(tailText != null) {
            presentation.setTailText(tailText, true);
        }

        // Moves a signature from the shown text into the tail, e.g. "foo(x)" shows as "foo" with
        // tail "(x)".
        if(presentableText.contains("(")) {
            String signature = presentableText.substring(presentableText.indexOf("("));
            presentableText = presentableText.substring(0, presentableText.length() - signature.length());
            presentation.setTailText(signature);
        }

        presentation.setTypeText(typeText);
        presentation.setTypeGrayed(true);
        presentation.setItemText(presentableText);
        presentation.setIcon(icon);

        return this;
    }

    public CompletionItem getCompletionItem() {
        return item;
    }

    @Override
    @NotNull
    public String getLookupString() {
        return lookupString;
    }

    @NotNull
    @Override
    public Object getObject() {
        return lookupString;
    }

    @Nullable
    @Override
    public PsiElement getPsiElement() {
        return null;
    }

    /**
     * The handler is created on first insertion and reused for later ones.
     */
    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        if (insertHandler == null) {
            insertHandler = createInsertHandler();
        }

        insertHandler.handleInsert(context, this);
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
        presentation.copyFrom(this.presentation);
    }

    /**
     * While a completion service is present, DIRECT_INSERTION is reported as true; every other key
     * falls back to the base user data.
     */
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        IClCompletionService completionService = manager.getCompletionService();
        if (completionService != null && key == CodeCompletionHandlerBase.DIRECT_INSERTION) {
            return (T) Boolean.TRUE;
        } else {
            return super.getUserData(key);
        }
    }

    /**
     * Equality depends only on the wrapped completion item, not on lookup string or presentation.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LSPLookupElement)) return false;

        LSPLookupElement that = (LSPLookupElement) o;

        return item.equals(that.item);
    }

    @Override
    public String toString() {
        return "LookupElement: " + getLookupString();
    }

    /**
     * Combines the insert handler's class hash, zero until the first insertion, with the lookup
     * string's hash.
     */
    @Override
    public int hashCode() {
        int result = (insertHandler != null ? insertHandler.getClass().hashCode() : 0);
        result = 31 * result + lookupString.hashCode();
        result = 31 * result;
        return result;
    }

    /**
     * Returns true only when the service answered and the item's edits were replaced. Blocks the
     * calling thread for up to ten seconds; a timeout or any other exception is logged and yields
     * false, leaving the original edits in place.
     */
    private boolean resolve(Position contextPosition) {
        if (!shouldResolve) {
            return false;
        }

        // Without an active session for the project there is no participant id to send, so
        // resolution is skipped.
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(manager.getProject());
        if (!session.isPresent()) {
            return false;
        }

        IClCompletionService completionService = manager.getCompletionService();
        if (completionService != null) {
            try {
                CompletionAboutToBeInsertedParams params = new CompletionAboutToBeInsertedParams();
                params.setTextDocument(new TextDocumentIdentifier(uri));
                params.setPosition(contextPosition);
                // The sort text serves as the identifier the service uses to find this completion.
                params.setId(item.getSortText());
                params.setParticipantId(session.get().participant.id);
                ClEditorUtils.injectPositionContext(params);

                // resolve text edits; wait here until results are received,
                // which may take a moment
                CompletionEvaluation result = completionService.completionAboutToBeInsertedV2(params)
                        .get(10, TimeUnit.SECONDS);
                if (result == null) {
                    return false;
                }

                // TODO CT: only clone context if there are any of the flags set
                // NOTE: as soon as this is set the lookup string is already set, so we MUST be able to compare
                //       them to cancel this completion
                positionContext = params.getPositionContext().clone();

                final ClSession clSession = session.get();

                // Edits are adjusted before being stored on the item, so getOriginalText and the
                // range code in the handler read the adjusted text and range.
                if (result.textEdit != null) {
                    this.adjustTextEdit(clSession, result.textEdit);
                    item.setTextEdit(result.textEdit);
                }

                // Each additional edit is adjusted in place while being collected into the list
                // stored on the item.
                if (result.additionalTextEdits != null) {
                    item.setAdditionalTextEdits(
                        Arrays.stream(result.additionalTextEdits)
                                .peek(r -> adjustTextEdit(clSession, r))
                                .collect(Collectors.toList()));
                }

                return true;

            } catch (Exception ex) {
                CodeTogetherCore.log(ex);
            }
        }

        return false;
    }

    /**
     * Fire-and-forget notice that the item was inserted; sent only when the callback flag was set
     * and a session exists, and errors are logged and dropped.
     */
    private void callback() {
        if (!shouldCallback) {
            return;
        }

        Optional<ClSession> session = ClSessionManager.getInstance().getFor(manager.getProject());
        if (!session.isPresent()) {
            return;
        }

        IClCompletionService completionService = manager.getCompletionService();
        if (completionService != null) {
            try {
                CompletionInsertedParams params = new CompletionInsertedParams();
                params.setTextDocument(new TextDocumentIdentifier(uri));
                params.setId(item.getSortText());
                params.setParticipantId(session.get().participant.id);
                completionService.completionInserted(params);
            } catch (Exception ex) {
                CodeTogetherCore.log(ex);
            }
        }
    }

    /**
     * Rewrites the edit in place: text longer than one character goes through the session's
     * decrypt, and both ends of the range are shifted.
     */
    private void adjustTextEdit(final ClSession session, final TextEdit textEdit) {
        String newText = textEdit.getNewText();
        // TODO: add check so we can safely remove this later
        if (newText.length() > 1) {
            newText = session.decrypt(newText, false);
        }
        textEdit.setNewText(newText);

        //addon does 1-based, so it's off by one
        Position start = textEdit.getRange().getStart();
        Position end = textEdit.getRange().getEnd();
        // Subtracts one from line and column, e.g. a start of (3, 5) becomes (2, 4).
        textEdit.getRange().setStart(new Position(start.getLine() - 1, start.getCharacter() - 1));
        textEdit.getRange().setEnd(new Position(end.getLine() - 1, end.getCharacter() - 1));
    }

    /**
     * Order matters: resolve first so the item's edits are current, then compute the range, write
     * the main text, then snippet, additional edits, command and callback, committing the document
     * between steps that read it back.
     */
    private InsertHandler<LookupElement> createInsertHandler() {
        return (context, lookupElement) -> {

            final Document doc = context.getDocument();
            int startOffset = -1;
            // Defaults the end of the replaced range to the end of the text IntelliJ already
            // inserted.
            int endOffset = context.getTailOffset();
            Position contextPosition = DocumentUtils.offsetToLSPPos(doc, endOffset);
            // Resolving may replace the item's text edit and additional edits, so these are read
            // only after this call.
            boolean didResolve = this.resolve(contextPosition);

            String originalText = getOriginalText();
            TextEdit textEdit = item.getTextEdit();
            String text = getInsertText(originalText);

            List<TextEdit> additionalTextEdits = item.getAdditionalTextEdits();
            Command command = item.getCommand();

            try {
                // Only for css, sass, scss and less files without a text edit; a failure keeps the
                // prefix given at construction.
                if (shouldDetectPrefix()) {
                    prefix = getPrefixFromInsertText(startRangeMarker.getStartOffset(), text, doc);
                }
            } catch (Exception e) {
                // Do nothing. For most of the cases this should be a non-issue.
            }

            // if didResolve is true, then the textEdit property has been (re)set and we can use that directly
            if (item.getData() instanceof CompletionData && ((CompletionData)item.getData()).insertContext != null) {
                // Get insert context
                InsertContextCompact insertContext = ((CompletionData) item.getData()).insertContext;
                // The start defaults to document offset 0 and the end to the document length when
                // no before or after context text is available to anchor them.
                int start = 0;
                if (positionContext.getBefore() != null && positionContext.getBefore().length() > 0) {
                    PositionContext before = positionContext.clone();
                    before.setOffset(startRangeMarker.getStartOffset());
                    before.setAfter(null);
                    start = ClEditorUtils.resolvePositionContext(this.uri, 0, before);
                }
                int end = doc.getTextLength();
                if (positionContext.getAfter() != null && positionContext.getAfter().length() > 0) {
                    PositionContext after = positionContext.clone();
                    after.setOffset(endOffset);
                    after.setBefore(null);
                    end = ClEditorUtils.resolvePositionContext(this.uri, 0, after);
                }
                // Shifts are applied to the resolved anchors, e.g. start 20 with a start shift of
                // -3 gives 17; a negative start or an end before the start leaves startOffset at
                // -1 so nothing is written.
                if (start >= 0 && end >= start) {
                    startOffset = start + insertContext.startShift;
                    endOffset = end + insertContext.endShift;
                }
            } else if (textEdit != null) {
                // detect a fixed insert context and apply that if possible. Note that
                // this only passes the insert context, it is up to us to convert it into
                // an individual rangemarker start/end offset based on the contents of the
                // text document
                boolean created = false;
                // Same anchoring as the data-driven case above, but the shifts come from the text
                // edit's own insert context.
                if (textEdit.getInsertContext() != null) {
                    InsertContext insertContext = textEdit.getInsertContext();
                    // TODO: do we need to calculate start/end here?
                    int start = 0;
                    if (positionContext.getBefore() != null && positionContext.getBefore().length() > 0) {
                        PositionContext before = positionContext.clone();
                        before.setOffset(startRangeMarker.getStartOffset());
                        before.setAfter(null);
                        start = ClEditorUtils.resolvePositionContext(this.uri, 0, before);
                    }
                    int end = doc.getTextLength();
                    if (positionContext.getAfter() != null && positionContext.getAfter().length() > 0) {
                        PositionContext after = positionContext.clone();
                        after.setOffset(endOffset);
                        after.setBefore(null);
                        end = ClEditorUtils.resolvePositionContext(this.uri, 0, after);
                    }
                    if (start >= 0 && end >= start) {
                        startOffset = start + insertContext.getStartShift();
                        endOffset = end + insertContext.getEndShift();
                        created = true;
                    }
                }
                // Falls back to the edit's resolved range for the start; the end stays at the tail
                // offset, and a null range starts the replacement at offset 0.
                if (!created) {
                    TextRange resolvedRange = ClEditorUtils.createResolvedRange(this.uri, textEdit, doc);
                    startOffset = resolvedRange != null ? resolvedRange.getStartOffset() : 0;
                }
            } else if (text != null) {
                // Starts the replacement before the typed prefix, e.g. a marker at 15 with prefix
                // "fo" gives 13.
                startOffset = startRangeMarker.getStartOffset() - prefix.length();
            }

            // startOffset is still -1 when no branch could place the text, and then only the later
            // steps run.
            if (startOffset != -1 && endOffset != -1) {
                // A resolved edit is taken as it comes; otherwise each new line of the snippet
                // gets the indent found at the start offset.
                if (!didResolve && item.getInsertTextFormat() == InsertTextFormat.Snippet) {
                    originalText = adjustIndentation(originalText, startOffset);
                    text = getInsertText(originalText);
                }

                // Writes the text with its placeholders converted, not the raw snippet; the
                // template step below handles tab stops.
                applyChange(context, text, startOffset, endOffset);

                // if completion item has a commitCharacter and its identical to complete char, insert it
                if (item.getCommitCharacters() != null && item.getCommitCharacters().contains(Character.toString(context.getCompletionChar()))) {
                    if (context.shouldAddCompletionChar()) {
                        WriteAction.run(() -> CodeCompletionHandlerBase.addCompletionChar(context, this));
                    }
                }
            }

            assert text != null;
            // A shorter converted text means placeholders were removed, so the original snippet
            // text is turned into a live template.
            if (text.length() < originalText.length() && item.getInsertTextFormat() == InsertTextFormat.Snippet) {
                // insert may return correct prefix but original text contains
                // the snippet placeholder
                context.commitDocument();
                prepareAndRunSnippet(originalText);
            }

            // Committed first so offsets resolved for these edits match the document after the
            // main insertion.
            if (additionalTextEdits != null && additionalTextEdits.size() > 0) {
                context.commitDocument();
                applyAdditionalEdits(additionalTextEdits, doc);
            }

            if (command != null) {
                manager.executeCommands(Collections.singletonList(command));
            }

            // Commits everything before the service is told the completion was inserted.
            context.commitDocument();
            this.callback();
        };
    }

    /**
     * Drops the selected-text variable, then lets the manager convert the remaining placeholders.
     */
    private String getInsertText(String originalText) {
        String text = originalText;
        if (text.contains("$TM_SELECTED_TEXT")) {
            text = text.replace("$TM_SELECTED_TEXT", "");
        }
        return manager.convertPlaceHolders(text);
    }

    /**
     * Uses the current text edit, possibly replaced by resolve, else the lookup string; CRLF
     * becomes LF.
     */
    private String getOriginalText() {
        String orig = item.getTextEdit() != null ? item.getTextEdit().getNewText() : lookupString;
        return unifyLineSeparators(orig);
    }

    /**
     * For an indent of four spaces, "a\nb" becomes "a\n    b"; an empty indent leaves the text as
     * it is.
     */
    private String adjustIndentation(String text, int startOffset) {
        CharSequence indentInOffset = DocumentUtil.getIndent(manager.getDocument(), startOffset);
        String lfSeparator = LineSeparator.LF.getSeparatorString();
        if (indentInOffset.length() > 0) {
            String separatorWithIndent = lfSeparator + indentInOffset.toString();
            text = text.replace(lfSeparator, separatorWithIndent);
        }
        return text;
    }

    /**
     * One tab stop found in snippet text, with its match bounds and the default shown when the
     * template starts.
     */
    private static class SnippetVariable {
        String lspSnippetText;
        int startIndex;
        int endIndex;
        String variableValue;

        SnippetVariable(String lspSnippetText, int startIndex, int endIndex) {
            this.lspSnippetText = lspSnippetText;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.variableValue = getVariableValue(lspSnippetText);
        }

        /**
         * "${1:name}" gives "name", while "$1" and "${1}" have no colon and give a single space.
         */
        private String getVariableValue(String lspSnippetText) {
            String variableValue = " ";
            if (lspSnippetText.contains(":")) {
                variableValue = lspSnippetText.substring(lspSnippetText.indexOf(':') + 1,
                        lspSnippetText.lastIndexOf('}'));
            }
            return variableValue;
        }
    }

    private boolean hasPlaceholders(String insertText) {
        return SNIPPET_PATTERN.matcher(insertText).find();
    }

    private String unifyLineSeparators(String text) {
        return text.replace("\r\n", "\n");
    }

    /**
     * Finds the longest tail of the text before the completion start, within the same line, that
     * the insert text starts with, ignoring case. With the line "  co", the caret after "co" and
     * text "color", the tails "  co" and " co" fail and "co" is returned; no match gives an empty
     * string.
     */
    private String getPrefixFromInsertText(int completionStart, String text, Document document) {
        // computing prefix here solves an issue with how IntelliJ parses the prefix for completion in the case of CSS.
        int lineNumber = document.getLineNumber(completionStart);
        int lineStartOffset = document.getLineStartOffset(lineNumber);
        // Looks back no further than the insert text is long and never before the line start.
        int start = Math.max(lineStartOffset, completionStart - text.length());
        String subText = document.getText(TextRange.create(start, completionStart));
        text = text.toLowerCase();
        for (int i = 0; i < subText.length(); i++) {
            String tPrefix = subText.substring(i).toLowerCase();
            if (text.startsWith(tPrefix)) {
                return tPrefix;
            }
        }
        return "";
    }

    /**
     * A URI ending in ".scss" gives "scss" and true; a URI with no dot or ending in a dot gives
     * false.
     */
    private boolean shouldDetectPrefix() {
        if (item.getTextEdit() == null) {
            String uri = manager.getIdentifier().getUri();
            int i = uri.lastIndexOf('.');
            if (i > -1 && i < uri.length() - 1) {
                String ext = uri.substring(i + 1);
                return "css".equals(ext) || "sass".equals(ext) || "scss".equals(ext) || "less".equals(ext);
            }
        }
        return false;
    }


    /**
     * Replaces the range ending at endOffset with the text inside a write action, then moves the
     * caret forward if it did not already move by the size change.
     */
    private void applyChange(InsertionContext context, String text, int startOffset, int endOffset) {
        WriteAction.run(() -> {
            Caret currentCaret = context.getEditor().getCaretModel().getCurrentCaret();
            int startOff = currentCaret.getOffset();
            Document document = context.getDocument();
            int diff = endOffset - startOffset;
            // An empty range with non-empty text takes the prefix length as the amount to replace,
            // e.g. start and end 10 with prefix "ab" replaces offsets 8 to 10.
            if (!text.isEmpty() && endOffset - startOffset == 0) {
                diff = prefix.length();
            }
            // A positive diff replaces backwards from endOffset; zero or negative inserts at
            // startOffset without removing anything.
            if (diff > 0) {
                document.replaceString(endOffset - diff, endOffset, text);
            } else {
                document.insertString(startOffset, text);
            }
            // For range 10 to 14 and text "value", diff is 4 and sizeDiff is 1, so the caret
            // should end one position past where it began.
            int sizeDiff = text.length() - diff;
            int endOff = context.getEditor().getCaretModel().getCurrentCaret().getOffset();
            if (endOff < startOff + sizeDiff) {
                EditorModificationUtil.moveCaretRelatively(context.getEditor(), sizeDiff);
            }
        });
    }

    /**
     * Edits with no range, empty text, no resolved range or a -1 offset are dropped while
     * collecting; the rest are converted to document offsets before any document change.
     */
    public void applyAdditionalEdits(List<TextEdit> additionalTextEdits, Document document) {
        List<EditorEventManager.LSPTextEdit> lspEdits = new ArrayList<>();
        additionalTextEdits.forEach(textEdit -> {
            String newText = textEdit.getNewText();
            Range range = textEdit.getRange();
            if (range != null && StringUtils.isNotEmpty(newText)) {
                TextRange resolvedRange = ClEditorUtils.createResolvedRange(this.uri, textEdit, document);
                if (resolvedRange != null) {
                    int startOffset = resolvedRange.getStartOffset(), endOffset = resolvedRange.getEndOffset();
                    if (startOffset != -1 && endOffset != -1) {
                        lspEdits.add(new EditorEventManager.LSPTextEdit(newText, startOffset, endOffset));
                    }
                }
            }
        });
        // Applies them last to first; when the server lists edits by ascending position, applying
        // later ones first keeps earlier offsets valid.
        Collections.reverse(lspEdits);

        lspEdits.forEach(lspTextEdit -> {
            // Line separators are unified only for non-empty text, matching how the main text is
            // prepared.
            String newText = lspTextEdit.text.isEmpty() ? lspTextEdit.text : unifyLineSeparators(lspTextEdit.text);
            int startOffset = lspTextEdit.startOffset;
            int endOffset = lspTextEdit.endOffset;
            WriteAction.run(() -> {
                if (StringUtils.isEmpty(lspTextEdit.text)) {
                    document.deleteString(startOffset, endOffset);
                } else if (endOffset >= 0) {
                    // An empty or inverted range means a pure insertion at the start offset.
                    if (endOffset - startOffset <= 0) {
                        document.insertString(startOffset, newText);
                    } else {
                        document.replaceString(startOffset, endOffset, newText);
                    }
            } else if (startOffset == 0) {
                    document.setText(newText);
                } else if (startOffset > 0) {
                    document.insertString(startOffset, newText);
                }
            });
        });
    }

    /**
     * Turns snippet text into an inline IntelliJ template and starts it at the editor caret. For
     * "foo(${1:a}, $0)" the stops become "$", giving "foo($, $)"; splitting gives "foo(", ", " and
     * ")", and the template is "foo(", variable "0_a", ", ", end marker, then ")".
     */
    public void prepareAndRunSnippet(String text) {
        if (text.contains("$TM_SELECTED_TEXT")) {
            text = text.replace("$TM_SELECTED_TEXT", "");
        }
        List<SnippetVariable> vars = new ArrayList<>();
        Matcher matcher = Pattern
                .compile("(\\$\\{\\d+:?([^{^}]*)}|\\$\\d+)")
                .matcher(text);

        while (matcher.find()) {
            vars.add(new SnippetVariable(matcher.group(), matcher.start(), matcher.end()));
        }
        // The matcher already returns stops in order; sorting keeps segment and variable pairing
        // by position.
        vars.sort(Comparator.comparingInt(o -> o.startIndex));
        String[] temp = {text};
        vars.forEach(var -> {
            // String.replace swaps every occurrence, so a stop that appears twice is replaced
            // everywhere on its first pass.
            temp[0] = temp[0].replace(var.lspSnippetText, "$");
        });

        // Trailing empty pieces are dropped by split, so text that was only "$0" yields no pieces
        // and no template runs.
        String[] split = temp[0].split("\\$");
        if (split.length == 0) {
            return;
        }
        // The joined pieces, without any stop text, form the template's plain text.
        temp[0] = String.join("", split);
        Project project = manager.getProject();
        TemplateImpl template = (TemplateImpl) TemplateManager.getInstance(project).createTemplate(temp[0], "lsp4intellij");
        template.setString(temp[0]);
        template.parseSegments();

        // The counter pairs each stop with the piece before it and makes variable names unique,
        // since stops sharing a default would otherwise clash.
        final int[] i = {0};
        vars.forEach(var -> {
            template.addTextSegment(split[i[0]]);
            // "$0" marks where the caret ends once the template is finished, instead of an
            // editable variable.
            if ("$0".equals(var.lspSnippetText)) {
                template.addEndVariable();
            } else {
                String key = i[0] + "_" + var.variableValue;
                template.addVariable(key, new TextExpression(var.variableValue), new TextExpression(var.variableValue), true, false);
            }
            i[0]++;
        });
        // Text after the last stop is one piece more than the stop count; when the snippet ends
        // with a stop that piece was dropped by split and is not added.
        if (split.length != vars.size()) {
            template.addTextSegment(split[split.length - 1]);
        }

        template.setInline(true);
        // Moves the caret left by the template text length, back to where the already inserted
        // plain text began, before starting the template.
        if (vars.size() > 0) {
            EditorModificationUtil.moveCaretRelatively(manager.getEditor(), -template.getTemplateText().length());
        }
        template.setToIndent(false);
        // Indentation is not reapplied here; the inserted text was already indented where needed.
        TemplateManager.getInstance(project).startTemplate(manager.getEditor(), template);
    }

}
