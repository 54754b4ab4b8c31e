/*
 * Answers LSP completion requests by running the IDE's own completion machinery on a throwaway
 * copy of the file and turning the IDE's lookup elements into LSP completion items. A language
 * context is first built under a read action. Then, on the UI thread, a dummy identifier is
 * inserted at the caret into a cached or fresh non-physical file copy, and CompletionParameters is
 * constructed reflectively. A second stage, chained on that future, collects results through
 * reflective CompletionService internals or the public performCompletion. It ranks them with
 * CompletionArranger and converts them. Logged failures along these paths complete the result with
 * null, and the reflective handles live in static fields after first use.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.CompletionData;
import com.privavik.codetogether.apis.structs.InsertContextCompact;
import com.privavik.codetogether.binding.handler.completion.CompletionArranger;
import com.privavik.codetogether.binding.handler.completion.CompletionItemFactory;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.CompletionItem;
import com.privavik.eclipse.lsp4j.CompletionList;
import com.privavik.eclipse.lsp4j.CompletionParams;
import com.privavik.eclipse.lsp4j.InsertContext;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.BatchConsumer;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompletionHandler extends AbstractHandler {

    // Soft cache of a file copy and its document, stored as user data on the original file so
    // repeated completions on an unchanged file reuse one copy; the soft reference lets the pair
    // be collected under memory pressure.
    private static final Key<com.intellij.reference.SoftReference<Pair<PsiFile, com.intellij.openapi.editor.Document>>> FILE_COPY_KEY = Key
        .create("CompletionFileCopy");
    // Reflective handles to non-public CompletionService methods, filled by
    // initCompletionServiceMethods and used only by performCompletion.
    private static Method getVariantsFromContributors;
    private static Method createMatcher;
    // Tri-state flag: null until first checked, then whether both reflective lookups succeeded,
    // which picks the collection path.
    private static Boolean useCustomPerformCompletion = null;

    public CompletionHandler(Session session) {
        super(session);
    }

    // The result is completed with null when the document has no valid context, no file or no open
    // editor, or when a stage throws; otherwise it gets a full CompletionList.
    public void completion(CompletionParams params, CompletableFuture<Either<List<CompletionItem>, CompletionList>> result) {
        try {
            // createContext reads PSI, so it must run inside a read action.
            LanguageContext context = ReadAction.compute(() -> createContext(params.getTextDocument()));

            if (!context.isValid() || context.file == null) {
                result.complete(null);
                return;
            }

            // Completion needs a live editor for its selection and for the parameters, so files
            // not open in an editor get no suggestions.
            TextEditor textEditor = EditorUtils.getPrimaryEditorFor(context.file, session.project).orElse(null);
            if (textEditor == null) {
                result.complete(null);
                return;
            }

            CompletionType completionType = CompletionType.BASIC;
            PsiFile file = context.psiFile;
            EditorUtils.resolvePositionContext(params);
            // The offset is taken after resolvePositionContext has adjusted the request position,
            // so both refer to the same point.
            int offset = context.getOffset(params.getPosition());

            // Written on the UI thread and read in the later stage; completing parametersFuture
            // happens after the write, so the reader sees the value.
            AtomicReference<String> prefix = new AtomicReference<>();
            CompletableFuture<CompletionParameters> parametersFuture = new CompletableFuture<>();

            // Copying the file and editing its document need the UI thread and a write action; the
            // rest continues elsewhere once parametersFuture completes.
            UIUtils.runInUIAsync(() -> {
                try {
                    PsiFile fileCopy = WriteAction.compute(() -> insertDummyIdentifier(textEditor.getEditor(), offset, context.psiFile));
                    // Committing makes the copy's PSI match the edited text before findElementAt
                    // searches it.
                    PsiDocumentManager.getInstance(session.project).commitAllDocuments();
                    // The element comes from the copy, where the dummy identifier sits at the
                    // offset, while the parameters still name the original file.
                    PsiElement element = fileCopy.findElementAt(offset);
                    int invocationCount = 1;
                    Editor editor = textEditor.getEditor();

                    // The CompletionParameters constructor is not public, so it is opened
                    // reflectively; the process argument is the stub from getProcess.
                    Constructor<CompletionParameters> constructor = CompletionParameters.class.getDeclaredConstructor(PsiElement.class,
                        PsiFile.class, CompletionType.class, int.class, int.class, Editor.class, CompletionProcess.class);
                    constructor.setAccessible(true);
                    CompletionProcess process = getProcess();
                    CompletionParameters parameters = constructor.newInstance(element, file, completionType, offset, invocationCount,
                        editor, process);

                    // The alphanumeric run before the caret; the custom path builds its prefix
                    // matcher from it.
                    prefix.set(CompletionUtil.findAlphanumericPrefix(parameters));
                    parametersFuture.complete(parameters);
                } catch (Throwable e) {
                    CodeTogetherCore.log(e);
                    // A null value tells the next stage to complete the result with null.
                    parametersFuture.complete(null);
                }
            });

            parametersFuture.thenAcceptAsync((parameters) -> {
                if (parameters == null) {
                    result.complete(null);
                    return;
                }
                List<CompletionItem> items = new ArrayList<CompletionItem>();

                try {
                    String indent = getIndent(context);
                    CompletionArranger completionArranger = new CompletionArranger(parameters);
                    Map<LookupElement, Pair<LookupElementPresentation, String>> elementData = new HashMap<LookupElement, Pair<LookupElementPresentation, String>>();
                    Position position = params.getPosition();
                    // Contributors and element rendering read PSI, so collection and conversion
                    // run together inside one read action.
                    ReadAction.run(() -> {

                        if (useCustomPerformCompletion()) {
                            performCompletion(parameters, prefix.get(), getConsumer(completionArranger, elementData));
                        } else {
                            try {
                                CompletionService
                                    .getCompletionService()
                                    .performCompletion(parameters, getConsumer(completionArranger, elementData));

                            } catch (Throwable th) {
                                // failures of the platform completion are ignored
                            }
                        }

                        // Only the arranged element order is used; the second value of the pair is
                        // ignored here.
                        Pair<List<LookupElement>, Integer> arrangedItems = completionArranger.arrangeItems();
                        List<LookupElement> sortedElements = arrangedItems.first;

                        items.addAll(createCompletionItems(sortedElements, elementData, context.document, position, indent));

                    });

                    CompletionList completionList = new CompletionList();
                    // Marking the list complete tells the client it may filter further typing
                    // itself instead of asking again.
                    completionList.setIsIncomplete(false);
                    completionList.setItems(items);
                    CompletionList.SharedAttributes shared = new CompletionList.SharedAttributes();
                    shared.commitCharacters = Arrays.asList(".", ",", ";", "(");
                    completionList.setShared(shared);
                    result.complete(Either.forRight(completionList));
                } catch (Throwable e) {
                    CodeTogetherCore.log(e);
                    result.complete(null);
                }
            });
        } catch (Throwable e) {
            CodeTogetherCore.log(e);
            result.complete(null);
        }
    }

    // Converts elements in arranged order; each item's sortText is its zero-padded index. Equal
    // items are skipped, and items whose matcher prefix contains a dot are dropped. Snippet items
    // get the file's indent and an insert context, shared per prefix.
    private List<CompletionItem> createCompletionItems(List<LookupElement> elements,
        Map<LookupElement, Pair<LookupElementPresentation, String>> elementData, Document document, Position position, String indent) {

        List<CompletionItem> items = new ArrayList<CompletionItem>();
        Map<String, InsertContextCompact> prefixToContextCache = new HashMap<>();

        // numbers with same digits count correspond to each other like strings
        int elementsLength = String.valueOf(elements.size()).length();

        for (int i = 0; i < elements.size(); i++) {
            LookupElement lookupElement = elements.get(i);
            LookupElementPresentation presentation = elementData.get(lookupElement).first;
            String prefix = elementData.get(lookupElement).second;
            // With 120 elements, elementsLength is 3 and index 7 becomes "007", so sorting
            // sortText as strings keeps the arranged order.
            String sortText = computeSortText(elementsLength, i);

            CompletionItemFactory.create(lookupElement, presentation, sortText).ifPresent(newItem -> {
                // Duplicate detection relies on CompletionItem equality and a linear scan of items
                // already added.
                if (!items.contains(newItem)) {
                    if (prefix.contains(".")) {
                        // Returning from the lambda skips this item entirely; it is not added.
                        return;
                    }
                    CompletionData data = (CompletionData) newItem.getData();

                    if ((data.flag & CompletionData.SNIPPET) != 0) {
                        // Snippet bodies carry a CT_INDENT placeholder that is replaced by one
                        // indent unit of this file.
                        String text = newItem.getInsertText().replace("CT_INDENT", indent);
                        newItem.setInsertText(text);
                    }
                    // A HashMap stores nothing when the mapping function returns null, so a
                    // non-snippet item never blocks a later snippet with the same prefix from
                    // computing its context.
                    InsertContextCompact icc = prefixToContextCache.computeIfAbsent(prefix, key -> {
                        if ((data.flag & CompletionData.SNIPPET) != 0) {
                            return createInsertContext(document, position, prefix);
                        }
                        return null;
                    });
                    if (icc != null) {
                        data.insertContext = icc;
                    }
                    items.add(newItem);
                }
            });
        }
        return items;
    }

    // Collects contributor results with a strict prefix matcher and retries once with a
    // typo-tolerant matcher when nothing was found and the prefix is longer than two characters.
    // It requires initCompletionServiceMethods to have succeeded, since it invokes the static
    // method handles.
    public void performCompletion(CompletionParameters parameters, String prefix,
        Consumer<? super CompletionResult> consumer) {

        Set<LookupElement> lookupSet = ContainerUtil.newConcurrentSet();
        AtomicBoolean typoTolerant = new AtomicBoolean();
        BatchConsumer<CompletionResult> batchConsumer = new BatchConsumer<CompletionResult>() {
            @Override
            public void startBatch() {
                if (consumer instanceof BatchConsumer) {
                    ((BatchConsumer) consumer).startBatch();
                }
            }

            @Override
            public void endBatch() {
                if (consumer instanceof BatchConsumer) {
                    ((BatchConsumer) consumer).endBatch();
                }
            }

            @Override
            public void consume(CompletionResult result) {
                // In the typo-tolerant pass, elements are forced to NEVER_AUTOCOMPLETE so a fuzzy
                // match is never inserted automatically.
                if (typoTolerant.get() && result.getLookupElement().getAutoCompletionPolicy() != AutoCompletionPolicy.NEVER_AUTOCOMPLETE) {
                    result = result.withLookupElement(AutoCompletionPolicy.NEVER_AUTOCOMPLETE.applyPolicy(result.getLookupElement()));
                }
                // The concurrent set forwards each lookup element at most once across both passes
                // and any parallel contributor threads.
                if (lookupSet.add(result.getLookupElement())) {
                    consumer.consume(result);
                }
            }
        };

        try {
            CompletionService target = CompletionService.getCompletionService();
            // The boolean argument selects typo tolerance: false here for strict matching, true in
            // the retry.
            PrefixMatcher matcher = (PrefixMatcher) createMatcher.invoke(target, prefix, false);
            getVariantsFromContributors.invoke(
                target, parameters, null, matcher, batchConsumer);

            // For example, the prefix "pritn" (5 characters) with no strict matches triggers the
            // retry, while "ab" does not.
            if (lookupSet.isEmpty() && prefix.length() > 2) {
                typoTolerant.set(true);
                matcher = (PrefixMatcher) createMatcher.invoke(target, prefix, true);
                getVariantsFromContributors.invoke(
                    target, parameters, null, matcher, batchConsumer);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            CodeTogetherCore.log(e);
        }
    }

    // Renders each result into a fresh presentation, hands it to the arranger, and records the
    // presentation with the matcher's prefix keyed by element; createCompletionItems later reads
    // both. A repeated element overwrites its earlier entry.
    @NotNull
    private BatchConsumer<CompletionResult> getConsumer(CompletionArranger completionArranger,
        Map<LookupElement, Pair<LookupElementPresentation, String>> elementData) {
        return (CompletionResult completionResult) -> {
            LookupElement lookupElement = completionResult.getLookupElement();
            LookupElementPresentation presentation = new LookupElementPresentation();
            lookupElement.renderElement(presentation);
            completionArranger.addElement(completionResult, presentation);
            elementData
                .put(completionResult.getLookupElement(), new Pair<>(presentation, completionResult.getPrefixMatcher().getPrefix()));
        };
    }

    // Returns the copy holding the editor's text with the selection, or an empty range at the
    // offset, replaced by the dummy identifier. For example, offset 10 with "foo" selected
    // replaces characters 10 to 13. The trailing space ends the identifier.
    private PsiFile insertDummyIdentifier(Editor editor, int offset, PsiFile originalFile) {
        PsiFile hostCopy = obtainFileCopy(originalFile);
        com.intellij.openapi.editor.Document copyDocument = Objects.requireNonNull(hostCopy.getViewProvider().getDocument());

        String dummyIdentifier = "IntellijIdeaRulezzz ";

        String selection = editor.getSelectionModel().getSelectedText();
        int endOffset = offset + (selection != null ? selection.length() : 0);
        // The whole text is reset each time because a cached copy still holds the dummy from the
        // previous request.
        copyDocument.setText(editor.getDocument().getText());
        copyDocument.replaceString(offset, endOffset, dummyIdentifier);

        return hostCopy;
    }

    // Only physical files in the local file system are cached. A cached copy is reused while
    // isCopyUpToDate holds; otherwise a new copy is made and, when cacheable, stored with its
    // document.
    private PsiFile obtainFileCopy(PsiFile file) {
        VirtualFile virtualFile = file.getVirtualFile();
        boolean mayCacheCopy = file.isPhysical() && virtualFile != null && virtualFile.isInLocalFileSystem();

        if (mayCacheCopy) {
            Pair<PsiFile, Document> cached = com.intellij.reference.SoftReference
                .dereference(file.getUserData(FILE_COPY_KEY));
            if (cached != null && isCopyUpToDate(cached.second, cached.first, file)) {
                return cached.first;
            }
        }

        PsiFile copy = (PsiFile) file.copy();
        // This is only logged; the copy is still used.
        if (copy.isPhysical() || copy.getViewProvider().isEventSystemEnabled()) {
            CodeTogetherCore.log(
                "File copy should be non-physical and non-event-system-enabled! Language=" + file.getLanguage() + "; file=" + file + " of " + file.getClass());
        }
        if (mayCacheCopy) {
            Document document = copy.getViewProvider().getDocument();
            assert document != null;
            // The copy takes the original's carriage-return acceptance so the text set into it is
            // handled the same way.
            syncAcceptSlashR(file.getViewProvider().getDocument(), document);
            file.putUserData(FILE_COPY_KEY, new com.intellij.reference.SoftReference(Pair.create(copy, document)));
        }
        return copy;
    }

    // A copy counts as current only if it has the same class and name, is still valid, and its
    // document still maps back to this exact PSI file.
    private boolean isCopyUpToDate(Document document, @NotNull PsiFile copyFile, @NotNull PsiFile originalFile) {
        if (!copyFile.getClass().equals(originalFile.getClass()) || !copyFile.isValid() || !copyFile.getName().equals(originalFile.getName())) {
            return false;
        }

        PsiFile current = PsiDocumentManager.getInstance(copyFile.getProject()).getPsiFile(document);
        // cached PSI is alive, and the document is still the same
        return current != null && current.getViewProvider().getPsi(copyFile.getLanguage()) == copyFile;
    }

    private void syncAcceptSlashR(com.intellij.openapi.editor.Document originalDocument, com.intellij.openapi.editor.Document documentCopy) {
        if (originalDocument instanceof DocumentImpl && documentCopy instanceof DocumentImpl) {
            ((DocumentImpl) documentCopy).setAcceptSlashR(((DocumentImpl) originalDocument).acceptsSlashR());
        }
    }

    // When the CompletionProcessEx interface is public, returns a proxy of it whose every method
    // returns null; otherwise, or on any failure, returns a lambda that answers false.
    private CompletionProcess getProcess() {
        try {
            Class<?> completionProcessExClass = Class.forName("com.intellij.codeInsight.completion.CompletionProcessEx");
            if (Modifier.isPublic(completionProcessExClass.getModifiers())) {
                return (CompletionProcess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { completionProcessExClass },
                    (proxy, method, args) -> null);
            }
        } catch (Throwable e) {
        }
        return () -> false;
    }

    // One tab when the file's code style uses tabs; otherwise INDENT_SIZE spaces, e.g. 4 gives
    // four spaces and 0 gives an empty string.
    private String getIndent(LanguageContext context) {
        assert context.psiFile != null;
        com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions fileOptions = CodeStyle.getIndentOptions(context.psiFile);

        if (fileOptions.USE_TAB_CHARACTER) {
            return "\t";
        } else {
            int size = fileOptions.INDENT_SIZE;
            return Stream.iterate(0, i -> i)
                .limit(size)
                .map(i -> " ")
                .collect(Collectors.joining(""));
        }
    }

    private boolean useCustomPerformCompletion() {
        // Resolved lazily on the first request and then reused for all later ones.
        if (useCustomPerformCompletion == null) {
            useCustomPerformCompletion = initCompletionServiceMethods();
        }
        return useCustomPerformCompletion;
    }

    // Both methods must be found; if either is missing it returns false, and completion uses the
    // public performCompletion instead.
    private boolean initCompletionServiceMethods() {
        try {
            getVariantsFromContributors = CompletionService.class
                .getDeclaredMethod("getVariantsFromContributors", CompletionParameters.class, CompletionContributor.class,
                    PrefixMatcher.class, Consumer.class);
            getVariantsFromContributors.setAccessible(true);

            createMatcher = CompletionService.class.getDeclaredMethod("createMatcher", String.class, boolean.class);
            createMatcher.setAccessible(true);

            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private String computeSortText(int digitsNumber, int ordinalNumber) {
        return String.format("%0" + digitsNumber + "d", ordinalNumber);
    }

    @Nullable
    private InsertContextCompact createInsertContext(Document document, Position position, String prefix) {
        try {
            // The start moves back by the prefix length on the same line: with the caret at
            // character 12 and prefix "pri", the range starts at 9.
            Position start = new Position(position.getLine(), position.getCharacter() - prefix.length());
            Range range = new Range(start, position);
            TextEdit baseEdit = new TextEdit();
            baseEdit.setRange(range);
            // Only the start and end shifts of the injected insert context are kept; any failure
            // yields null, and the item then carries no insert context.
            LSPContextUtils.injectInsertContext(document, baseEdit, position);
            InsertContext insertContext = baseEdit.getInsertContext();
            InsertContextCompact compactContext = new InsertContextCompact();
            compactContext.startShift = insertContext.getStartShift();
            compactContext.endShift = insertContext.getEndShift();
            return compactContext;
        } catch (Throwable e) {
            return null;
        }
    }

}
