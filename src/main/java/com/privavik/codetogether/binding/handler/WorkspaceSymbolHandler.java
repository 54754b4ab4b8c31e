package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.PsiUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FindSymbolParameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Answers workspace symbol requests with the IDE's go-to-class and go-to-symbol contributors: the
 * names matching the query are looked up in the project, and every element found in a session file
 * becomes a SymbolInformation whose location carries a range context.
 */
public class WorkspaceSymbolHandler extends AbstractHandler {

    /**
     * Contributors are looked up by extension point name and handled as plain objects, because a
     * contributor may implement either ChooseByNameContributor or ChooseByNameContributorEx.
     */
    private static final ExtensionPointName<Object> CLASS_CONTRIBUTORS = ExtensionPointName.create("com.intellij.gotoClassContributor");
    private static final ExtensionPointName<Object> SYMBOL_CONTRIBUTORS = ExtensionPointName.create("com.intellij.gotoSymbolContributor");

    /** Most symbols sent for one query; the best matches are kept. */
    private static final int MAX_RESULTS = 500;

    public WorkspaceSymbolHandler(Session session) {
        super(session);
    }

    /**
     * Completes with the symbols whose names match the query, best matches first: equal names,
     * then names starting with the query, then the rest. An empty query matches every name.
     */
    public void symbol(WorkspaceSymbolParams params, CompletableFuture<List<? extends SymbolInformation>> result) {
        runBackgroundReadTask("Search workspace symbols...", () -> {
            // A null query is treated like an empty one, which matches every name.
            String query = params.getQuery() != null ? params.getQuery().trim() : "";
            Project project = session.project;
            NameMatcher matcher = new NameMatcher(query);

            // Keyed by location, so an element reported by both a class and a symbol contributor
            // is sent once.
            Map<String, SymbolInformation> symbols = new LinkedHashMap<>();
            // Class contributors come first, so when both report the same key, the class
            // contributor's symbol is the one kept.
            List<Object> contributors = new ArrayList<>(CLASS_CONTRIBUTORS.getExtensionList());
            contributors.addAll(SYMBOL_CONTRIBUTORS.getExtensionList());
            for (Object contributor : contributors) {
                for (NavigationItem item : findItems(contributor, matcher, query, project)) {
                    PsiElement element = toPsiElement(item);
                    if (element == null) {
                        continue;
                    }
                    SymbolInformation symbol = createSymbol(element, item.getName());
                    if (symbol != null) {
                        Range range = symbol.getLocation().getRange();
                        // Example key: uri#3:13#Foo. The name is part of the key, so two names
                        // starting at the same place are both kept.
                        String key = symbol.getLocation().getUri() + '#' + range.getStart().getLine() + ':'
                                + range.getStart().getCharacter() + '#' + symbol.getName();
                        symbols.putIfAbsent(key, symbol);
                    }
                }
            }

            List<SymbolInformation> sorted = new ArrayList<>(symbols.values());
            // With an empty query every nonempty name ranks 1, so the order falls to the
            // lower-cased name.
            sorted.sort(Comparator.<SymbolInformation>comparingInt(s -> matcher.rank(s.getName()))
                    .thenComparing(s -> s.getName().toLowerCase(Locale.ROOT)));
            // A copy, so the result does not hold a view on the full sorted list.
            result.complete(sorted.size() > MAX_RESULTS ? new ArrayList<>(sorted.subList(0, MAX_RESULTS)) : sorted);
        }, result);
    }

    /**
     * The items of the contributor's names that match, through the name processing API for
     * ChooseByNameContributorEx and the name list otherwise. Failures of one contributor only leave
     * its items out.
     */
    private List<NavigationItem> findItems(Object contributor, NameMatcher matcher, String query, Project project) {
        List<NavigationItem> items = new ArrayList<>();
        try {
            if (contributor instanceof ChooseByNameContributorEx) {
                ChooseByNameContributorEx contributorEx = (ChooseByNameContributorEx) contributor;
                Set<String> names = new LinkedHashSet<>();
                // Returning true keeps the walk going through all names.
                contributorEx.processNames(name -> {
                    if (name != null && matcher.matches(name)) {
                        names.add(name);
                    }
                    return true;
                }, GlobalSearchScope.projectScope(project), null);
                FindSymbolParameters parameters = FindSymbolParameters.wrap(query, project, false);
                for (String name : names) {
                    contributorEx.processElementsWithName(name, item -> {
                        items.add(item);
                        // Returning false ends this name's elements once items reaches twice
                        // MAX_RESULTS. The check follows each add, so every later name can still
                        // add one item.
                        return items.size() < MAX_RESULTS * 2;
                    }, parameters);
                }
            } else if (contributor instanceof ChooseByNameContributor) {
                ChooseByNameContributor plain = (ChooseByNameContributor) contributor;
                // This path has no item cap; only the final sort trims the list to MAX_RESULTS.
                for (String name : plain.getNames(project, false)) {
                    if (name != null && matcher.matches(name)) {
                        for (NavigationItem item : plain.getItemsByName(name, query, project, false)) {
                            items.add(item);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // a contributor that fails contributes nothing
        }
        return items;
    }

    /**
     * The element an item stands for: the item itself for PSI elements, or the target of an item
     * that wraps one (getTargetElement). Null for any other item.
     */
    private PsiElement toPsiElement(NavigationItem item) {
        if (item instanceof PsiElement) {
            return (PsiElement) item;
        }
        // Null reaches this check because instanceof is false for null.
        if (item == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; a missing or failing
            // method gives null.
            Method method = item.getClass().getMethod("getTargetElement");
            Object target = method.invoke(item);
            return target instanceof PsiElement ? (PsiElement) target : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for elements outside the session's files (a participant could not open them) and
     * for elements without a name. The location covers the element's name, with the range context
     * of the host's document attached.
     */
    private SymbolInformation createSymbol(PsiElement element, String itemName) {
        LanguageContext context = createContext(element);
        if (!context.isValid()) {
            return null;
        }
        // A file the session cannot map to a URI is not shared, so the symbol is left out.
        String uri = session.modules.toURI(context.file);
        if (uri == null) {
            return null;
        }
        // The element's own name is preferred over the name the item was found under.
        String name = PsiUtils.getName(element);
        if (name == null) {
            name = itemName;
        }
        if (name == null) {
            return null;
        }

        try {
            Range range = findSelectionRange(element, context.document);
            Location location = new Location(uri, range);
            LSPContextUtils.injectRangeContext(location, context.document);
            SymbolKind kind = KindFactory.getSymbolKind(element);
            return new SymbolInformation(name, kind, location, getContainerName(element, kind));
        } catch (RuntimeException e) {
            // an element whose offsets do not fit its document
            return null;
        }
    }

    /**
     * The name of the enclosing method, function or type, or, for a top-level type, its package.
     * Null when neither is known.
     */
    private String getContainerName(PsiElement element, SymbolKind kind) {
        // The search starts at the parent, so the element is not taken as its own container.
        PsiElement container = PsiUtils.findEnclosingElement(element.getParent());
        if (container != null && !(container instanceof PsiFile)) {
            String containerName = PsiUtils.getName(container);
            if (containerName != null) {
                return containerName;
            }
        }
        return PsiUtils.getPackageName(element, kind).orElse(null);
    }

    /**
     * Matches names against a query, ignoring case: a name matches when it contains the query, or
     * when the query's characters are found in order at the name's word starts and the characters
     * right after them (camel humps), e.g. "fBa" and "fobar" both match "fooBar".
     */
    private static final class NameMatcher {
        private final String query;
        private final String lowerQuery;

        NameMatcher(String query) {
            this.query = query;
            this.lowerQuery = query.toLowerCase(Locale.ROOT);
        }

        boolean matches(String name) {
            if (query.isEmpty()) {
                return true;
            }
            // The plain substring test runs first; the hump search only handles names it misses.
            if (name.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                return true;
            }
            return matchesHumps(name);
        }

        /** 0 for an equal name, 1 for a name starting with the query, 2 otherwise. */
        int rank(String name) {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.equals(lowerQuery)) {
                return 0;
            }
            return lowerName.startsWith(lowerQuery) ? 1 : 2;
        }

        /**
         * Each query character either continues the previous match (the next character of the
         * name) or jumps forward to a word start. The first one must be at a word start.
         */
        private boolean matchesHumps(String name) {
            // Remembers the states known to fail: [continuing][name index][query index].
            boolean[][][] failed = new boolean[2][name.length() + 1][query.length() + 1];
            // Example: "fobar" against "fooBar" matches f at 0, continues with o at 1, jumps to
            // the word start B at 3, then continues with a and r.
            return matchFrom(name, 0, 0, false, failed);
        }

        private boolean matchFrom(String name, int nameIndex, int queryIndex, boolean continuing, boolean[][][] failed) {
            if (queryIndex == query.length()) {
                return true;
            }
            // Failure depends on the name index, the query index and whether a continuation is
            // allowed. So at most 2*(n+1)*(m+1) states are ever expanded.
            int state = continuing ? 1 : 0;
            if (failed[state][nameIndex][queryIndex]) {
                return false;
            }
            char c = Character.toLowerCase(query.charAt(queryIndex));
            // Continuing the current run is tried before jumping, and a jump is still tried when
            // the run fails further on.
            if (continuing && nameIndex < name.length() && Character.toLowerCase(name.charAt(nameIndex)) == c
                    && matchFrom(name, nameIndex + 1, queryIndex + 1, true, failed)) {
                return true;
            }
            // The scan includes nameIndex itself, so a word start right after the last match can
            // also be reached by a jump.
            for (int i = nameIndex; i < name.length(); i++) {
                if (isWordStart(name, i) && Character.toLowerCase(name.charAt(i)) == c
                        && matchFrom(name, i + 1, queryIndex + 1, true, failed)) {
                    return true;
                }
            }
            failed[state][nameIndex][queryIndex] = true;
            return false;
        }

        private static boolean isWordStart(String name, int index) {
            // Index 0 always starts a word, so the first query character may match the first name
            // character.
            if (index == 0) {
                return true;
            }
            char c = name.charAt(index);
            char previous = name.charAt(index - 1);
            // After a separator such as '_', any letter or digit starts a word, e.g. b in foo_bar.
            if (!Character.isLetterOrDigit(previous)) {
                return Character.isLetterOrDigit(c);
            }
            // Otherwise a word starts at an upper-case letter after a non-upper-case one (B in
            // fooBar, not R in URL) or at a digit after a non-digit (2 in abc2).
            return Character.isUpperCase(c) && !Character.isUpperCase(previous)
                    || Character.isDigit(c) && !Character.isDigit(previous);
        }
    }
}
