/*
 * Answers hover requests in a background read task. It resolves the declaration targeted at the
 * cursor and asks the matching IntelliJ documentation provider for quick-navigate info. HTML info
 * is converted to Markdown with flexmark. The hover is only completed here when such HTML info
 * exists; otherwise completion is left to runBackgroundReadTask.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.Hover;
import com.privavik.eclipse.lsp4j.HoverParams;
import com.privavik.eclipse.lsp4j.MarkupContent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

import java.util.concurrent.CompletableFuture;

public class HoverHandler extends AbstractHandler {

    public HoverHandler(Session session) {
        super(session);
    }

    public void hover(HoverParams params, CompletableFuture<Hover> result) {
        this.runBackgroundReadTask("Retrieving Hover Info", () -> {
            LanguageContext context = createContext(params.getTextDocument());
            if (context.isValid()) {
                // Called before the request position is used for the element lookups below.
                EditorUtils.resolvePositionContext(params);
                context.findTargetElementAt(params.getPosition()).ifPresent(target -> {
                    PsiElement element = context.findElementAt(params.getPosition());
                    // The provider is chosen from both the resolved target and the leaf element
                    // under the cursor.
                    DocumentationProvider documentationProvider = DocumentationManager.getProviderFromElement(target, element);
                    String info = documentationProvider.getQuickNavigateInfo(target, element);
                    // Only info that contains an "<html>" tag produces a hover. Null or plain-text
                    // info, like a missing target, leaves the result uncompleted here.
                    if (info != null && info.contains("<html>")) {

                        // A new converter is built for every hover request.
                        FlexmarkHtmlConverter markdownBuilder = FlexmarkHtmlConverter.builder().build();
                        String markdownInfo = markdownBuilder.convert(info);

                        MarkupContent contents = new MarkupContent("markdown", markdownInfo);
                        result.complete(new Hover(contents));
                    }
                });
            }
        }, result);
    }

}
