/*
 * Answers prepare-rename requests in a read task. It checks that a rename target resolves at the
 * cursor, then reports the range of the token there and a placeholder name. One special character
 * is trimmed from each end of the placeholder. When no target resolves or the token is
 * punctuation, the result is not completed here.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.PsiUtils;
import com.privavik.eclipse.lsp4j.PrepareRenameParams;
import com.privavik.eclipse.lsp4j.PrepareRenameResult;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.concurrent.CompletableFuture;

public class PrepareRenameHandler extends AbstractHandler {

    /**
     * Checked with String.contains, so it matches any substring, not just single characters: "()"
     * or "+-" count as special, while "->" does not.
     */
    public final static String SPECIAL_CHARS = "!@#$%^&*()+-=" + "{}" + ":\"|<>?[];'\\,./";

    public PrepareRenameHandler(Session session) {
        super(session);
    }

    public void prepareRename(PrepareRenameParams params, CompletableFuture<Either<Range, PrepareRenameResult>> result) {
        this.runReadTask(() -> {
            LanguageContext context = this.createContext(params.getTextDocument());
            if (context.isValid()) {
                EditorUtils.resolvePositionContext(params);
                context.findTargetElementAt(params.getPosition()).ifPresent(targetElement -> {
                    int offset = context.getOffset(params.getPosition());
                    PsiElement element = context.findElementAt(offset);
                    // A cursor placed just after a name lands on whitespace. In "foo bar" at
                    // offset 3 the element is the space, and offset 2 finds "foo".
                    if (element instanceof PsiWhiteSpace) {
                        element = context.findElementAt(offset - 1);
                    }

                    // A token whose whole text appears in SPECIAL_CHARS, such as "." or "()", is
                    // not offered for renaming.
                    if (element != null && !SPECIAL_CHARS.contains(element.getText())) {
                        TextRange textRange = element.getTextRange();
                        if (textRange != null) {
                            // The PSI name is preferred; the raw document text of the token is
                            // used only when there is no name.
                            String name = PsiUtils.getName(element, false);
                            if (name == null) {
                                name = context.document.getText(textRange);
                            }

                            if (name != null) {
                                // Strips one leading and one trailing special character, so a
                                // token "$var" gets the placeholder "var".
                                if (SPECIAL_CHARS.contains(name.substring(0, 1))) {
                                    name = name.substring(1);
                                }

                                if (SPECIAL_CHARS.contains(name.substring(name.length() - 1))) {
                                    name = name.substring(0, name.length() - 1);
                                }
                            }

                            PrepareRenameResult prepareResult = new PrepareRenameResult();
                            prepareResult.setPlaceholder(name);
                            // The range still spans the whole token even when the placeholder was
                            // trimmed. For "$var" it covers four characters while the placeholder
                            // is "var".
                            prepareResult.setRange(this.fromTextRange(textRange, context.document));
                            result.complete(Either.forRight(prepareResult));
                        }
                    }
                });
            }
        }, result);
    }
}
