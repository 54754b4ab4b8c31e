/*
 * Runs workspace text searches requested over the connection through the IDE's find-in-project
 * engine. Matches stream back to the client in batches of 16, followed by a done signal. Each
 * search is a SearchInstance kept in searches by id; it starts at once if the client emitter is
 * known, otherwise when init's emitter lookup completes. If reflection finds the find method that
 * takes a progress indicator, the search runs on a pooled thread and ends when the indicator
 * reports completion; otherwise it runs as a background read task. Results are filtered, capped
 * and encrypted on end-to-end connections.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.ISearchInWorkspaceClient;
import com.privavik.codetogether.apis.ISearchInWorkspaceServer;
import com.privavik.codetogether.apis.structs.SearchInWorkspaceOptions;
import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.apis.structs.SearchMatch;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.util.CommonValidationFilter;
import com.privavik.codetogether.util.TaskUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.find.FindBundle;
import com.intellij.find.FindModel;
import com.intellij.find.findInProject.FindInProjectManager;
import com.intellij.find.impl.FindInProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.FindUsagesProcessPresentation;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.util.Processor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SearchInWorkspaceService implements ISearchInWorkspaceServer {
    private static Method findUsagesWithProgressMethod;

    static {
        try {
            // Looks up the non-public findUsages overload that accepts a ProgressIndicator. If it
            // is absent, the field stays null and start uses the background read task instead.
            findUsagesWithProgressMethod = FindInProjectUtil.class.getDeclaredMethod("findUsages", FindModel.class, Project.class, ProgressIndicator.class, FindUsagesProcessPresentation.class, Set.class, Processor.class);
            findUsagesWithProgressMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Serves as the find engine's Processor, so the engine passes every usage it finds to process.
     */
    private class SearchInstance implements Processor<UsageInfo> {
        private final CommonValidationFilter filter;

        String what;

        String[] rootUris;

        SearchInWorkspaceOptions options;

        int searchId;

        /**
         * Counts down once per usage. It starts at options.maxResults when that is positive,
         * otherwise at SEARCH_THRESHOLD.
         */
        int remaining = SEARCH_THRESHOLD;

        private boolean done = false;

        private final SearchInWorkspaceResult[] EMPTY_RESULTS = new SearchInWorkspaceResult[0];

        private final List<SearchInWorkspaceResult> chunk = new ArrayList<>();

        private boolean cancelled;

        private EmptyProgressIndicator progressIndicator;

        SearchInstance(int searchId, String what, String[] rootUris, SearchInWorkspaceOptions options) {
            this.what = what;
            this.rootUris = rootUris;
            this.options = options;
            this.searchId = searchId;

            if (options != null && options.maxResults > 0) {
                this.remaining = options.maxResults;
            }

            // The filter is null when options are null, and then no file is excluded.
            this.filter = options != null ? new CommonValidationFilter(session, options.include, options.exclude, true) : null;
        }

        public void start() {
            Project project = session.project;

            FindModel model = createModel(project);
            // createModel returns null when find-in-project is disabled. end then sends done right
            // away with no results.
            if (model == null) {
                end();
                return;
            }

            if (findUsagesWithProgressMethod != null) {
                findUsagesWithProgress(project, model);
            } else {
                TaskUtils.runBackgroundReadTask("Searching", () -> {
                    findUsages(project, model);
                }, this::cancel, this::end, project);
            }
        }

        private void findUsages(Project project, FindModel model) {
            FindInProjectUtil.findUsages(model, project, usage -> process(usage), createPresentation());
        }

        private void findUsagesWithProgress(Project project, FindModel model) {
            progressIndicator = new EmptyProgressIndicator() {
                @Override
                public void setText(String text) {
                    super.setText(text);

                    // On the reflective path, the search ends on cancel or when the indicator's
                    // text equals the completion message from FindBundle.
                    if (FindBundle.message("find.progress.search.completed").equals(text)) {
                        SearchInstance.this.end();
                    }
                }
            };

            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                progressIndicator.start();
                try {
                    // The first argument is ignored because the method is static. Passing this as
                    // the Processor routes each usage to process.
                    findUsagesWithProgressMethod.invoke(FindInProjectUtil.class, model, project, progressIndicator, createPresentation(), Collections.emptySet(), this);
                } catch (Exception x) {
                }
            });
        }

        @Override
        public boolean process(UsageInfo info) {
            if (cancelled) {
                return false;
            }

            // Decremented for every usage, including those prepareResult drops, so the cap counts
            // raw matches. With a cap of 512, the 512th usage triggers cancel, and later calls
            // return false.
            remaining--;
            prepareResult(this, info).ifPresent(result -> {
                synchronized (chunk) {
                    chunk.add(result);
                    // The done check stops batches from being sent after end has run. A batch goes
                    // out as JSON in the third argument, with an empty results array in the
                    // second.
                    if (!done && chunk.size() >= 16) {
                        emitter.onResult(searchId, EMPTY_RESULTS, encryptIfNeeded(chunk));
                        chunk.clear();
                    }
                }
            });

            if (remaining <= 0) {
                cancel();
            }
            return true;
        }

        public String encryptIfNeeded(List<SearchInWorkspaceResult> result) {
            String data = JsonUtil.toJson(result);
            if (connection.isEndToEnd()) {
                data = connection.encrypt(data, false);
            }

            return data;
        }

        /**
         * Flushes the remaining partial batch, sends done, then removes the search under the
         * service lock that search and init also take.
         */
        public void end() {
            synchronized (chunk) {
                if (chunk.size() > 0) {
                    emitter.onResult(searchId, EMPTY_RESULTS, encryptIfNeeded(chunk));
                    chunk.clear();
                }
            }

            emitter.onDone(searchId, null);
            done = true;
            synchronized (SearchInWorkspaceService.this) {
                searches.remove(searchId);
            }
        }

        /**
         * Stops the indicator on the reflective path and sets cancelled, so later process calls
         * return false; then ends the search.
         */
        public void cancel() {
            if (progressIndicator != null) {
                progressIndicator.cancel();
            }

            this.cancelled = true;
            end();
        }

        private FindModel createModel(Project project) {
            FindInProjectManager findManager = FindInProjectManager.getInstance(project);
            if (!findManager.isEnabled()) {
                return null;
            }

            FindModel model = new FindModel();
            model.setProjectScope(true);
            // Needs non-null options; search always supplies them.
            model.setRegularExpressions(options.useRegExp);
            model.setCaseSensitive(options.matchCase);
            model.setWholeWordsOnly(options.matchWholeWord);
            model.setStringToFind(what);
            return model;
        }

        /**
         * Drops usages that have no file, an excluded file or no URI. The root is the first root
         * URI that prefixes the file URI, otherwise the module root. Without a document or a
         * segment, the result carries the file but no matches.
         */
        private Optional<SearchInWorkspaceResult> prepareResult(SearchInstance searchInstance, UsageInfo info) {
            SearchInWorkspaceResult result = new SearchInWorkspaceResult();

            VirtualFile file = info.getVirtualFile();
            if (file == null) {
                return Optional.empty();
            }

            if (filter != null && filter.isExcluded(file)) {
                return Optional.empty();
            }

            String uri = session.modules.toURI(file);
            if (uri == null) {
                return Optional.empty();
            }

            result.fileUri = uri;

            if (searchInstance.rootUris != null) {
                for (String next : searchInstance.rootUris) {
                    if (result.fileUri.startsWith(next)) {
                        result.root = next;
                        break;
                    }
                }
            }

            if (result.root == null) {
                result.root = session.modules.rootUri;
            }

            Segment range = info.getSegment();

            Document document = FileDocumentManager.getInstance().getDocument(info.getVirtualFile());
            if (document != null && range != null) {
                int line = document.getLineNumber(range.getStartOffset());
                int endLine = document.getLineNumber(range.getEndOffset());
                int lineStartOffset = document.getLineStartOffset(line);
                int endLineOffset = document.getLineEndOffset(endLine);
                int lineLength = endLineOffset - lineStartOffset;
                // Drops matches whose lines, from the start line to the end line, span 1000 or
                // more characters, and matches that end more than SEARCH_LINE_MAX_LENGTH
                // characters past the line start.
                if (lineLength >= 1000) {
                    return Optional.empty();
                }

                if (range.getEndOffset() - lineStartOffset > SEARCH_LINE_MAX_LENGTH) {
                    return Optional.empty();
                }

                TextRange textRange = new TextRange(lineStartOffset, lineStartOffset + Math.min(lineLength, SEARCH_LINE_MAX_LENGTH));

                SearchMatch match = new SearchMatch();
                match.line = line + 1;
                // Line and character are 1-based. Example: a match at offsets 1050 to 1055 on a
                // line that starts at 1000 gives character 51 and length 5, with lineText holding
                // at most the first 200 characters of the line.
                match.character = range.getStartOffset() - lineStartOffset + 1;
                match.length = range.getEndOffset() - range.getStartOffset();
                match.lineText = document.getText(textRange);

                result.matches = new SearchMatch[] { match };
            }

            return Optional.of(result);
        }

        private FindUsagesProcessPresentation createPresentation() {
            return new FindUsagesProcessPresentation(new UsageViewPresentation());
        }
    }

    private static final int SEARCH_THRESHOLD = 512;

    private static final int SEARCH_LINE_MAX_LENGTH = 200;

    private ISearchInWorkspaceClient emitter;

    private final Map<Integer, SearchInstance> searches = Collections.synchronizedMap(new HashMap<>());

    private Session session;

    private IBackendConnection connection;

    @Override
    public void init(IBackendConnection connection) {
        this.session = SessionManager.getInstance().getFor(connection);
        this.connection = connection;

        // Takes the same lock as search, so a request either sees the emitter and starts itself,
        // or is already in searches for this loop to start.
        connection.getService(ISearchInWorkspaceClient.class).thenAccept(emitter -> {
            synchronized (this) {
                this.emitter = emitter;

                for (SearchInstance next : searches.values()) {
                    next.start();
                }
            }
        });
    }

    @Override
    public void dispose() {
    }

    @Override
    synchronized public void search(String what, String[] rootUris, int searchID, SearchInWorkspaceOptions options) {
        // On end-to-end connections the query arrives encrypted and is decrypted before searching.
        if (this.connection.isEndToEnd()) {
            what = connection.decrypt(what, false);
        }

        // The caller's maxResults is overwritten in place, so every search is capped at 512
        // usages.
        options.maxResults = SEARCH_THRESHOLD;
        SearchInstance instance = new SearchInstance(searchID, what, rootUris, options);
        // A reused searchID replaces the earlier map entry.
        searches.put(searchID, instance);

        if (emitter != null) {
            instance.start();
        }
    }

    @Override
    public void cancel(int searchId) {
        // Unknown or already finished ids are ignored.
        SearchInstance instance = searches.get(searchId);
        if (instance != null) {
            instance.cancel();
        }
    }
}
