/*
 * Turns an IDE completion entry and its presentation into a protocol completion item. create
 * builds a label suffix from tail and type text and picks the insert text: either a converted
 * live-template snippet or the lookup string. It then asks KindFactory for the kind, and for
 * method-like kinds appends a parenthesis snippet with a $0 cursor stop. Each live-template body
 * is converted once and kept in a static cache that every call shares.
 */
package com.privavik.codetogether.binding.handler.completion;

import com.privavik.codetogether.apis.structs.CompletionData;
import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.eclipse.lsp4j.CompletionItem;
import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.TemplateImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CompletionItemFactory {
    public static final String CT_DOLLAR = "CT_DOLLAR";          //tag used to insert the dollar later

    public static final String CT_OPEN = "CT_OPEN";          //tag used to insert the "{" character later

    public static final String CT_CLOSE = "CT_CLOSE";          //tag used to insert the "}" character later

    public static final String CT_INDENT = "CT_INDENT";          //tag used to mark the template's indentation

    /**
     * Keyed by the template's toString value. A stored null marks a template whose conversion
     * threw, and it is returned as is on later calls because the lookup tests containsKey rather
     * than the value.
     */
    private static final Map<String, String> templateCache = new HashMap<>();

    private CompletionItemFactory() {
    }

    public static Optional<CompletionItem> create(LookupElement lookupElement, LookupElementPresentation presentation, String sortText) {
        // Example: tail text "(int x)" and type text "String" give "(int x) : String". With
        // neither, the suffix stays empty.
        String labelSuffix = "";
        if (presentation.getTailText() != null)
            labelSuffix += presentation.getTailText();
        if (presentation.getTypeText() != null && !presentation.getTypeText().isEmpty()) {
            labelSuffix = labelSuffix + " : " + presentation.getTypeText();
        }

        String completionText = lookupElement.getLookupString();
        CompletionItem item = new CompletionItem(presentation.getItemText());
        boolean snippet = false;
        // A live template with no usable snippet yields an empty result, so the entry is dropped
        // rather than inserted as raw text.
        if (lookupElement instanceof LiveTemplateLookupElement) {
            String insertText = getSnippetText(lookupElement);
            if (insertText == null)
                return Optional.empty();
            item.setInsertText(insertText);
            snippet = true;
        } else {
            item.setInsertText(completionText);
        }

        CompletionItemKind kind = KindFactory.getCompletionKind(lookupElement);
        item.setKind(kind);

        // When no insert text format is set, the argument list is read from the label suffix. For
        // "(int x) : String" the span runs from "(" at 0 to the first ")" at 6, args is "(int x)",
        // and insert text "foo" becomes "foo($0)".
        if (item.getInsertTextFormat() == null) {
            if (kind == CompletionItemKind.Method || kind == CompletionItemKind.Function
                    || kind == CompletionItemKind.Constructor) {
                int argsStart = labelSuffix.indexOf("(");
                if (argsStart >= 0) {
                    int argsEnd = labelSuffix.indexOf(")");
                    if (argsEnd > argsStart) {
                        String args = labelSuffix.substring(argsStart, argsEnd + 1);
                        String suffix = calculateSuffix(args, presentation);
                        item.setInsertText(item.getInsertText() + suffix);
                        snippet = true;
                    }
                }
            }
        }

        // An insert text equal to the label is cleared, so the client inserts the label itself.
        if (item.getLabel().equals(item.getInsertText())) {
            item.setInsertText(null);
        }

        // The SNIPPET bit marks insert text that uses $-placeholders: live templates and
        // method-like items that got a parenthesis suffix.
        int flag = 0;
        if (snippet)
            flag += CompletionData.SNIPPET;

        CompletionData data = new CompletionData();
        data.flag = flag;
        if (!labelSuffix.isEmpty()) {
            data.labelSuffix = labelSuffix;
        }
        item.setData(data);

        item.setSortText(sortText);

        return Optional.of(item);
    }

    /**
     * Chooses by whether args is exactly "()" and the type text exactly "void". "()" with "void"
     * gives "();$0" and with "int" gives "()$0". "(int x)" with "void" gives "($0);" and with
     * "String" gives "($0)".
     */
    private static String calculateSuffix(String args, LookupElementPresentation presentation) {
        String suffix;
        String typeText = presentation.getTypeText();
        boolean noArgs = "()".equals(args);
        boolean noReturn = "void".equals(typeText);
        if (noArgs) {
            if (noReturn) {
                suffix = "();$0";
            } else {
                suffix = "()$0";
            }
        } else {
            if (noReturn) {
                suffix = "($0);";
            } else {
                suffix = "($0)";
            }
        }
        return suffix;
    }

    /**
     * Only the implementation class exposes its template. Other live-template lookups return null,
     * and so does a template whose toString is null.
     */
    private static String getSnippetText(LookupElement lookupElement) {
        if (!(lookupElement instanceof LiveTemplateLookupElementImpl))
            return null;

        TemplateImpl template = ((LiveTemplateLookupElementImpl) lookupElement).getTemplate();

        String id = template.toString();
        if (id == null)
            return null;

        if (templateCache.containsKey(id))
            return templateCache.get(id);

        try {
            String templateString = createSnippetText(template);
            templateCache.put(id, templateString);
            return templateString;
        } catch (Throwable e) {
            templateCache.put(id, null);
            return null;
        }
    }

    /**
     * Example: "for ($VAR$ : $ITER$) {\n  $END$\n}" becomes "for (${1:var} : ${2:iter})
     * {\nCT_INDENT$0\n}".
     */
    private static String createSnippetText(TemplateImpl template) {
        String templateText = template.getString();

        // $SELECTION$ is dropped when an $END$ already exists; otherwise it becomes the $END$
        // stop.
        if (templateText.contains("$SELECTION$")) {
            if (templateText.contains("$END$"))
                //if we have also and END we replace to selection to an empty string
                templateText = templateText.replace("$SELECTION$", "");
            else
                //replace the Selection with an end tag
                templateText = templateText.replace("$SELECTION$", "$END$");
        }

        String pattern = "\\$[A-Za-z1-9_-]+\\$";
        Pattern p;
        Matcher matcher;

        p = Pattern.compile(pattern);
        matcher = p.matcher(templateText);

        // Stop numbers start at 1 and advance once per non-end variable, so a name used twice gets
        // two stops, e.g. ${1:a} and ${2:a}.
        int order = 1;

        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String match = templateText.substring(matcher.start(), matcher.end());
            // $END$ and $cursor$, in any letter case, become the final stop $0 and use no number.
            if ("$END$".equalsIgnoreCase(match) || "$cursor$".equalsIgnoreCase(match)) {
                match = CT_DOLLAR + "0";
            } else {
                //we have to close all keywords as "macro"
                match = match.replace("$", "");         //strip all $ Signs from the string
                if (match.length() > 0) {
                    // Dollar signs and braces are written as tags because appendReplacement reads
                    // "$" in a replacement, including "${name}", as a group reference. The tags
                    // are swapped back after appendTail.
                    match = CT_DOLLAR + CT_OPEN + order + ":" + match.toLowerCase() + CT_CLOSE;
                } else {
                    match = CT_DOLLAR + order;
                }
                order++;
            }
            matcher.appendReplacement(buffer, match);
        }
        matcher.appendTail(buffer);

        String result = buffer.toString();

        //now insert needed escape characters
        result = result.replace("CT_OPEN", "{");
        result = result.replace("CT_CLOSE", "}");
        result = result.replace("CT_DOLLAR", "$");

        // Indentation is measured on the template text after the selection step. Every occurrence
        // of that whitespace in the result, not only at line starts, becomes the CT_INDENT tag,
        // which stays in the returned text.
        String indentation = detectIndentation(templateText);
        if (indentation.length() > 0) {
            result = result.replace(indentation, CT_INDENT);
        }

        return result;
    }

    @NotNull
    private static String detectIndentation(String templateText) {
        String minIndent = null;
        String[] lines = templateText.split("\n");
        for (String line : lines) {
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < line.length(); ++i) {
                char ch = line.charAt(i);
                if (ch == ' ' || ch == '\t') {
                    indent.append(ch);
                } else {
                    break;
                }
            }
            if (indent.length() > 0 && (minIndent == null || indent.length() < minIndent.length())) {
                minIndent = indent.toString();
            }
        }
        return minIndent != null ? minIndent : "";
    }
}
