/*
 * Keeps a list of test PSI elements for one editor's document and keeps their lines in step with
 * edits. The elements are built from the session test manager's tests for the file's URI. Setup
 * happens only when the document belongs to a SessionVirtualFile and resolves to a TextMate PSI
 * file. From then on, the instance listens to the document and to the test manager. Test changes
 * rebuild the elements, result changes invalidate their status, and both schedule a delayed
 * restart of code analysis so markers are redrawn. Each element's range comes from a MarkerHandle,
 * a line number whose line offsets are computed lazily and shifted by the two document callbacks.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.util.ClEditorUtils;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.jsonrpc.validation.NonNull;
import com.privavik.org.jetbrains.plugins.textmate.psi.TextMateFile;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.Divider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.psi.TestPsiElement;
import org.wso2.lsp4intellij.utils.DocumentUtils;

public class TestElementProvider implements DocumentListener {
   
   /**
    * Delay handed to every refreshMarkersTask.schedule call in this class.
    */
   private static final int REFRESH_DELAY = 200;
   
   /**
    * Cache for the reflected key; it stays null when the lookup fails.
    */
   private static Object DIVIDED_ELEMENTS_KEY = null;
   
   // Divider keeps its cache key private, so it is read reflectively
   private static final Optional<Object> getDividedElementsKey() {
      // The lookup runs whenever the cache is still null, so a failed lookup is tried again on the
      // next call.
      if (DIVIDED_ELEMENTS_KEY == null) {
         try {
            Field dividedElementsKeyField = Divider.class.getDeclaredField("DIVIDED_ELEMENTS_KEY");
            dividedElementsKeyField.setAccessible(true);
            // The field is static, so it is read with a null receiver.
            DIVIDED_ELEMENTS_KEY = dividedElementsKeyField.get(null);
         } catch(Exception ex) {
            // key not available; leave it unset
         }
      }
      return Optional.ofNullable(DIVIDED_ELEMENTS_KEY);
   }

   /**
    * Holds the zero-based line of one group of tests and caches that whole line's text range; any
    * line change or invalidation drops the cache, so the next getRange reads current offsets from
    * the outer document.
    */
   private class MarkerHandle {       
       public Test test;
       
       private int line;
       
       private TextRange range;
       
       public MarkerHandle() {
           
       }
       
       public void setLine(int line) {
           this.line = line;
           this.range = null;
       }
       
       public void invalidateRange() {
           this.range = null;
       }
       
       public int getLine() {
           return line;
       }
       
       public boolean isValid() {
           return (document.getLineCount() - 1) >= line;
       }
       
       public TextRange getRange() {
           if (range == null) {
               int startLineOffset = document.getLineStartOffset(line);
               int endLineOffset = document.getLineEndOffset(line);
               range = new TextRange(startLineOffset, endLineOffset);
           }
           return range;
       }
   }
   
   private final Document document;
   
   private final Project project;
   
   private final PsiFile psiFile;
   
   /**
    * Also serves as the lock for rebuilding and for reading the elements.
    */
   private final List<PsiElement> testElements;
   
   /**
    * One handle per element, added in the same order as testElements.
    */
   private final List<MarkerHandle> lineHandles;
   
   /**
    * Stays null when the document is not a session file, in which case dispose does nothing.
    */
   private Disposable disposer;
   
   private final DeferredTask refreshMarkersTask;
   
   public TestElementProvider(@NotNull ClSession session, @NotNull Editor editor) {
       this.testElements = new ArrayList<>();
       this.lineHandles = Collections.synchronizedList(new ArrayList<MarkerHandle>());
       // Restarts analysis of psiFile through UIUtils.readInUIAsync so line markers are recomputed
       // from the current elements; it does nothing without a project or a TextMate file.
       this.refreshMarkersTask = new DeferredTask() {
            @Override
            protected void run() {
                if (project != null && psiFile != null) {
                    UIUtils.readInUIAsync(() -> DaemonCodeAnalyzer.getInstance(project).restart(psiFile));
                }               
            }
        };
       this.document = editor.getDocument();
       this.project = editor.getProject();
        // This local refers to the same document as the field just assigned.
        Document document = editor.getDocument();
        Supplier<PsiFile> fileSupplier = () -> {
            if (project == null) {
                return null;
            }
            PsiFile file = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(document));
            // Any non-TextMate file leaves psiFile null, which makes updateElements and both
            // document callbacks return at once.
            return file instanceof TextMateFile ? (TextMateFile) file : null;
        };
       this.psiFile = fileSupplier.get();
        if (project != null) {
            VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
            if (virtualFile instanceof SessionVirtualFile) {
                // This string is the key passed to getTestsForURI on each lookup.
                String uri = "file://" + virtualFile.getPath();
                
                ITestManagerListener listener = (type) -> {
                    if (type == ITestManagerListener.ChangeType.TESTS_RESULTS) {
                        // On a results change, elements keep their positions and only drop their
                        // cached status before the refresh.
                        testElements.forEach((e) -> {
                            ((TestPsiElement) e).invalidateStatus();
                        });
                        refreshMarkersTask.schedule(REFRESH_DELAY);
                    } else if (type == ITestManagerListener.ChangeType.TESTS_CHANGED) {
                        List<TestElement> testElements = session.testManager.getRoot().getTestsForURI(uri);
                        // Must run before updateElements, because it checks whether testElements
                        // is still empty.
                        clearDividerCacheIfNeeded(testElements);
                        updateElements(testElements);
                    }
                };
                
                editor.getDocument().addDocumentListener(this);
                session.testManager.addListener(listener);
                // Undoes exactly the two registrations made above.
                this.disposer = () -> {
                    editor.getDocument().removeDocumentListener(this);
                    session.testManager.removeListener(listener);
                };
                
                // Initial load, so elements exist before the first test-manager event.
                List<TestElement> testElements = session.testManager.getRoot().getTestsForURI(uri);
                updateElements(testElements);
            }
        }
   }

    /**
     * Only when the file goes from no elements to some tests, it removes the value stored under
     * Divider's key on the PSI file.
     */
    private void clearDividerCacheIfNeeded(List<TestElement> tests) {
        synchronized(testElements) {
            if (psiFile != null && testElements.isEmpty() && !tests.isEmpty()) {
                getDividedElementsKey().ifPresent(key -> psiFile.putUserData((Key<Void>) key, null));
            }
        }
    }
   
    public void dispose() {
        if (disposer != null) {
            Disposer.dispose(disposer);
        }
    }
   
    /**
     * Returns a copy taken under the lock, so callers never iterate the live list.
     */
    public PsiElement[] getTestElements() {
        synchronized(testElements) {        
            return testElements.toArray(new PsiElement[0]);
        }
    }
   
    /**
     * Rebuilds all elements and handles from scratch, grouping tests that start on the same line
     * into one element.
     */
    private void updateElements(List<TestElement> tests) {
        if (psiFile == null || project == null) {
            return;
        }
        synchronized(testElements) {
            ReadAction.run(() -> {
                testElements.clear();
                this.lineHandles.clear();
                if (tests.isEmpty()) {
                    return;
                }
                TestPsiElement previousElement = null;
                List<TestElement> filteredTests = tests.stream().filter((test) -> test.getDefinition().location != null).sorted(Comparator.comparingInt((def) -> def.getDefinition().location.getRange().getStart().getLine())).collect(Collectors.toList());
                TestElement previousTest = null;
                for (TestElement test: filteredTests) {
                    Location location = test.getDefinition().location;
                    if (previousTest == null || !sameStartLine(previousTest, test)) {                        
                        TestPsiElement element = ReadAction.compute(() -> {
                            MarkerHandle lineHandle = createMarkerHandle(location.getUri(), location.getRange(), location.getRangeContext());
                            // When this returns null, the continue below also skips the
                            // previousTest update. A following test on the same line then tries to
                            // create its own element instead of reaching addTest.
                            if (lineHandle == null || !lineHandle.isValid()) {
                                return null;
                            }
                            lineHandles.add(lineHandle);                       
                            // Passing the handle's getRange lets the element's range follow later
                            // line shifts without a rebuild.
                            return new TestPsiElement(test, psiFile, project, lineHandle::getRange);
                        });
                        if (element == null) {
                            continue;
                        }
                        // Neighbouring elements are linked in start-line order.
                        if (previousElement != null) {
                            previousElement.setNextSibling(element);
                            element.setPrevSibling(previousElement);
                        }
                        previousElement = element;
                        testElements.add(element);
                    } else {
                        // previousElement is set here, because previousTest is assigned only after
                        // an element was created or a test was added to one.
                        previousElement.addTest(test);
                    }
                    previousTest = test;
                }
            });
            // Scheduled even when tests is empty, so markers of removed elements get cleared.
            refreshMarkersTask.schedule(REFRESH_DELAY);
        }
    }
    
    private boolean sameStartLine(TestElement element1, TestElement element2) {
        Location loc1 = element1.getDefinition().location;
        Location loc2 = element2.getDefinition().location;
        // Tests without a location never share a line; with no ranges, a matching URI counts as
        // the same line.
        if (loc1 == null || loc2 == null) {
            return false;
        }
        if (loc1.getRange() == null || loc2.getRange() == null) {
            return loc1.getUri().equals(loc2.getUri());
        }
        return loc1.getRange().getStart().getLine() == loc2.getRange().getStart().getLine();
    }
    
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        if (psiFile == null || project == null) {
            return;
        }
        // Removed text is handled in beforeDocumentChange, where the removed text still exists
        // and the old end offset can still be mapped to a line. Inserted text is handled here,
        // after the new text exists.
        if (event.getNewLength() == 0) {
            // nothing inserted
            return; 
        }
        // Offsets are mapped after insertion, so the end position covers the new text.
        Position start = DocumentUtils.offsetToLSPPos(this.document, event.getOffset());
        Position end = DocumentUtils.offsetToLSPPos(this.document, event.getOffset() + event.getNewLength());

        final int startLine = start.getLine();
        final int endLine = end.getLine();

        AtomicBoolean forceRefresh = new AtomicBoolean();
        // Text inserted within one line leaves line numbers unchanged, so only cached ranges are
        // dropped.
        if (startLine == endLine) {            
            forceRefresh.set(applyOneLineChange(start.getLine()));
        } else if (startLine < endLine) {                 
            int lineDiff = endLine - startLine;
            lineHandles.forEach((lineHandle) -> {
                if (lineHandle.line > startLine || lineHandle.line == startLine && start.getCharacter() == 0) {                                    
                    lineHandle.setLine(lineHandle.line + lineDiff);
                    forceRefresh.set(true);
                }
            });                              
        }
        if (forceRefresh.get()) {
            refreshMarkersTask.schedule(REFRESH_DELAY);                   
        }
    }
    
    @Override
    public void beforeDocumentChange(@NotNull DocumentEvent event) {
        if (this.psiFile == null || project == null) {
            return;
        }
        // Only removed text is handled here, because the offsets of the removed text must be mapped
        // to lines before they disappear.
        if (event.getOldLength() > 0) {
            // Offsets are mapped before removal, while the old end offset still exists.
            Position start = DocumentUtils.offsetToLSPPos(this.document, event.getOffset());
            Position end = DocumentUtils.offsetToLSPPos(this.document, event.getOffset() + event.getOldLength());
            final int startLine = start.getLine();
            final int endLine = end.getLine();
            AtomicBoolean forceRefresh = new AtomicBoolean();
            if (startLine == endLine) {                 
                // A deletion within one line only changes offsets, so cached ranges are
                // invalidated.
                forceRefresh.set(applyOneLineChange(start.getLine()));
            } else if (startLine < endLine) {             
                int lineDiff = endLine - startLine;
                lineHandles.forEach((lineHandle) -> {                    
                    // Handles after the deleted span move up by the number of removed line
                    // breaks. Handles inside the span move to startLine.
                    if (lineHandle.line > endLine) {
                        lineHandle.setLine(lineHandle.line - lineDiff);
                        forceRefresh.set(true);;
                    } else if (lineHandle.line > startLine) {
                        lineHandle.setLine(startLine);
                        forceRefresh.set(true);
                    }
                });
            }
            if (forceRefresh.get()) {
                refreshMarkersTask.schedule(REFRESH_DELAY);           
            }
        }
    }
    
    private boolean applyOneLineChange(int line) {        
        // Handles below the edited line are included too, because their offsets shift as well.
        List<MarkerHandle> affectedLines = lineHandles.stream().filter((l) -> l.getLine() >= line).collect(Collectors.toList());
        affectedLines.forEach(MarkerHandle::invalidateRange);
        // True tells the caller a refresh is needed.
        return affectedLines.size() > 0;
    }
    
    @Nullable
    private MarkerHandle createMarkerHandle(@NonNull String uri, @NonNull Range range, RangeContext rangeContext) {        
        // Null means the location could not be resolved in this document, and the caller then
        // skips that test.
        TextRange textRange = ClEditorUtils.createResolvedRange(uri, rangeContext, range, document);
        if (textRange == null) {
            return null;
        }
        int offset = textRange.getStartOffset();
        // Only the start line is kept, so the marker covers that whole line rather than the test's
        // exact range.
        int line = document.getLineNumber(offset);
        MarkerHandle handle = new MarkerHandle();
        handle.setLine(line);
        return handle;
    }
}
