/*
 * Supplies names and navigation items to the IDE's go-to-by-name popups from the active shared
 * session's workspace symbols. processNames asks the symbol provider for matches to the popup's
 * current search pattern. It reports each name to the processor and keeps each item in
 * currentResults. processElementsWithName then resolves the chosen names against that same set and
 * records when it last ran. That timestamp decides whether the next processNames call keeps or
 * clears the collected items. Nothing is reported when the scope has no project or the project has
 * no session.
 */
package com.privavik.codetogether.idetoide.symbol;

import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractGotoContributor implements ChooseByNameContributorEx {
    
    /**
     * Measured in milliseconds against the time since the last processElementsWithName call.
     */
    public static final int CLEAN_CACHE_TIMEOUT = 2000;
    
    private final WorkspaceSymbolProvider workspaceSymbolProvider;
    
    /**
     * Insertion-ordered, so items are handed back in the order the provider produced them. Equal
     * items are stored once.
     */
    private final Set<NavigationItem> currentResults = new LinkedHashSet<>();
    
    /**
     * A System.nanoTime stamp, set only by processElementsWithName.
     */
    private long lastProcessing;
    
    public AbstractGotoContributor(int type) {
        workspaceSymbolProvider = new WorkspaceSymbolProvider(type);
    }

    @Override
    public void processNames(@NotNull Processor processor, @NotNull GlobalSearchScope globalSearchScope,
            @Nullable IdFilter idFilter) {
        Project project = globalSearchScope.getProject();
        if (project == null) {
            return;
        }
        if (ClSessionManager.getInstance().getFor(project).isEmpty()) {
            return; // no session
        }
        // TODO how to properly clean this cache? 
        // Cached results are kept while processing happens within 2 sec of the last one;
        // after more than 2 sec they are cleared.
        long now = System.nanoTime();
        long nanos = now - lastProcessing;
        // For example, 2500 ms since the last lookup is over 2000, so the set is emptied. At
        // exactly 2000 ms the items are kept and new ones are added alongside.
        if (TimeUnit.NANOSECONDS.toMillis(nanos) > CLEAN_CACHE_TIMEOUT) {
            currentResults.clear();
        }
        Object searchPattern = project.getUserData(ChooseByNamePopup.CURRENT_SEARCH_PATTERN);
        // The pattern is read from project user data rather than taken from a parameter, and cast
        // to String.
        Stream<NavigationItem> stream = workspaceSymbolProvider.getSymbols((String)searchPattern, project);
        stream.forEach(symbol->{
            currentResults.add(symbol);
            processor.process(symbol.getName());
        });
    }

    @Override
    public void processElementsWithName(@NotNull String name, @NotNull Processor processor,
            @NotNull FindSymbolParameters findSymbolParameters) {
        
        // Several items may share a name, and each match is passed on in insertion order.
        for (NavigationItem item : currentResults) {
            if (name.equals(item.getName())) {
                if (!processor.process(item))
                    break; // continue only while processor returns true
            }
        }
        // Stamped after every lookup, even one that found nothing, which keeps the cache alive for
        // the next processNames call.
        lastProcessing = System.nanoTime();
    }

}
