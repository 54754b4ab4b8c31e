package com.privavik.codetogether.binding.handler.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Collects the results of one completion request and puts them in the order the IDE's lookup would
 * show them: by how well the item's lookup string matches the typed prefix, then items declared in
 * the file being edited before others, then in the order the contributors delivered them.
 */
public class CompletionArranger {

    /** The lookup string equals the prefix. */
    private static final int EXACT = 0;
    /** The lookup string starts with the prefix, letter case included. */
    private static final int START_CASE = 1;
    /** The lookup string starts with the prefix when case is ignored. */
    private static final int START = 2;
    /** The prefix is found at a word start inside the lookup string, e.g. "Map" in "HashMap". */
    private static final int WORD = 3;
    /** Any other match (camel humps, typo-tolerant). */
    private static final int OTHER = 4;

    private final CompletionParameters parameters;
    private final List<Entry> entries = new ArrayList<>();

    public CompletionArranger(CompletionParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Records one consumed result with its rendered presentation. Contributors may deliver from
     * several threads, so adding is synchronized.
     */
    public synchronized void addElement(CompletionResult result, LookupElementPresentation presentation) {
        LookupElement element = result.getLookupElement();
        String prefix = result.getPrefixMatcher().getPrefix();
        // The arrival index is taken under the lock, so ties keep the order contributors delivered
        // in.
        entries.add(new Entry(element, entries.size(), matchDegree(element, presentation, prefix), isLocal(element)));
    }

    /**
     * The added elements, each once, best first, with the index of the item to preselect: the first
     * one whose lookup string equals its prefix, else the first item (-1 when there is none).
     */
    public synchronized Pair<List<LookupElement>, Integer> arrangeItems() {
        List<Entry> sorted = new ArrayList<>(entries);
        // Sorts by ascending degree. Because !local sorts false first, local items precede others
        // of the same degree.
        sorted.sort(Comparator.comparingInt((Entry e) -> e.matchDegree)
                .thenComparing(e -> !e.local)
                .thenComparingInt(e -> e.order));

        List<LookupElement> items = new ArrayList<>(sorted.size());
        int selected = -1;
        // Identity, not equals: an element added twice keeps only its best-placed entry, while
        // equal but distinct elements both stay.
        Set<LookupElement> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entry entry : sorted) {
            if (!seen.add(entry.element)) {
                continue;
            }
            // Entries of degree EXACT sort first, so when one exists it is at index 0.
            if (selected < 0 && entry.matchDegree == EXACT) {
                selected = items.size();
            }
            items.add(entry.element);
        }
        if (selected < 0 && !items.isEmpty()) {
            selected = 0;
        }
        return Pair.create(items, selected);
    }

    /**
     * How well the element matches its prefix; the presented item text counts too, because an
     * item can show another text than it inserts. An empty prefix matches everything equally.
     */
    private static int matchDegree(LookupElement element, LookupElementPresentation presentation, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            // With no prefix every item gets the same degree, and the order falls to locality and
            // arrival.
            return START_CASE;
        }
        int degree = matchDegree(element.getLookupString(), prefix);
        String itemText = presentation != null ? presentation.getItemText() : null;
        if (itemText != null) {
            // The better of the two degrees counts.
            degree = Math.min(degree, matchDegree(itemText, prefix));
        }
        return degree;
    }

    private static int matchDegree(String text, String prefix) {
        if (text.equals(prefix)) {
            return EXACT;
        }
        if (text.startsWith(prefix)) {
            return START_CASE;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        if (lowerText.startsWith(lowerPrefix)) {
            return START;
        }
        // The search starts at 1 because a match at 0 was handled above. For example, "map" in
        // "HashMap" is at 4 with M upper-case, giving WORD, while in "bitmap" it gives OTHER.
        int index = lowerText.indexOf(lowerPrefix, 1);
        while (index > 0) {
            char c = text.charAt(index);
            char previous = text.charAt(index - 1);
            // The case test uses the original text, since lower-casing would hide the hump.
            if (Character.isUpperCase(c) || !Character.isLetterOrDigit(previous)) {
                return WORD;
            }
            index = lowerText.indexOf(lowerPrefix, index + 1);
        }
        return OTHER;
    }

    /** Whether the element's declaration is in the file completion was invoked in. */
    private boolean isLocal(LookupElement element) {
        PsiElement psiElement = element.getPsiElement();
        if (psiElement == null || parameters == null) {
            return false;
        }
        try {
            PsiFile file = psiElement.getContainingFile();
            PsiFile original = parameters.getOriginalFile();
            // The element may sit in the copy of the file completion works on, so that copy's
            // original file is compared too.
            return file != null && (file.equals(original) || file.getOriginalFile().equals(original));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final class Entry {
        final LookupElement element;
        final int order;
        final int matchDegree;
        final boolean local;

        Entry(LookupElement element, int order, int matchDegree, boolean local) {
            this.element = element;
            this.order = order;
            this.matchDegree = matchDegree;
            this.local = local;
        }
    }
}
