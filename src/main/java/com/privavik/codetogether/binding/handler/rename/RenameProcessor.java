package com.privavik.codetogether.binding.handler.rename;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.PsiUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Renames an element and its usages in the given scope. The usages are the references the IDE
 * finds to the element (and, when asked, the other whole-word occurrences of its name in its
 * file); each is renamed where the old name stands in its document, together with the element's
 * own name. A file or directory is renamed on disk.
 */
public class RenameProcessor extends BaseRefactoringProcessor {

    private final PsiElement element;
    private final String newName;
    private final GlobalSearchScope scope;
    private final boolean searchInComments;
    private final boolean searchTextOccurrences;
    /** The name before the rename; null when the element has none, and nothing is done then. */
    private final String oldName;

    public RenameProcessor(Project project, PsiElement element, @NotNull String newName, GlobalSearchScope scope,
            boolean searchInComments, boolean searchTextOccurrences) {
        super(project);
        this.element = element;
        this.newName = newName;
        this.scope = scope;
        this.searchInComments = searchInComments;
        this.searchTextOccurrences = searchTextOccurrences;
        this.oldName = nameOf(element);
    }

    /**
     * The references to the element within the scope, each as the part of its element that holds
     * the old name. The IDE does not tell comments from code here, so both options add the other
     * whole-word occurrences of the name in the element's file.
     */
    @Override
    protected @NotNull UsageInfo[] findUsages() {
        // Without an old name, or with the name unchanged, there is nothing to rename, so no
        // usages are reported.
        if (oldName == null || oldName.equals(newName)) {
            return new UsageInfo[0];
        }
        List<UsageInfo> usages = new ArrayList<>();
        // Each usage is keyed by its file URL and start offset, so a reference found twice, or a
        // text occurrence at a reference's own start, is kept once.
        Set<String> seen = new HashSet<>();
        // The search itself is not limited to the scope; the scope is applied to each reference
        // below.
        for (PsiReference reference : ReferencesSearch.search(element).findAll()) {
            PsiElement referenceElement = reference.getElement();
            if (!isInScope(referenceElement)) {
                continue;
            }
            String text = referenceElement.getText();
            // References usually end with the name they refer to ("a.b.name"), so the last
            // occurrence is taken.
            int index = text != null ? text.lastIndexOf(oldName) : -1;
            if (index >= 0) {
                // The range is relative to the reference element. For example, "a.b.name" with the
                // old name "name" gives 4 to 8.
                UsageInfo usage = new UsageInfo(referenceElement, index, index + oldName.length());
                if (seen.add(key(usage))) {
                    usages.add(usage);
                }
            }
        }

        // A file or directory has no text of its own to search, so only its references count.
        if ((searchInComments || searchTextOccurrences) && !(element instanceof PsiFileSystemItem)) {
            PsiFile file = element.getContainingFile();
            String text = file != null ? file.getText() : null;
            if (text != null && isInScope(file)) {
                // The search steps by one character, so overlapping occurrences are found too. For
                // example, "foo" in "foo foobar" matches at 0 and at 4, and only the match at 0 is
                // a whole word.
                for (int index = text.indexOf(oldName); index >= 0; index = text.indexOf(oldName, index + 1)) {
                    if (isWholeWord(text, index, oldName.length())) {
                        // The usage is anchored on the file, so these offsets are file offsets.
                        UsageInfo usage = new UsageInfo(file, index, index + oldName.length());
                        if (seen.add(key(usage))) {
                            usages.add(usage);
                        }
                    }
                }
            }
        }
        return usages.toArray(new UsageInfo[0]);
    }

    /**
     * Replaces the old name at every usage and at the element's own name, the last offsets of a
     * document first so the earlier ones stay valid. A place whose text is no longer the old name
     * is left alone. A file or directory element is then renamed itself.
     */
    @Override
    protected void performRefactoring(@NotNull UsageInfo[] usages) {
        if (oldName == null || oldName.equals(newName)) {
            return;
        }

        // Starts are grouped per file. The TreeSet sorts them and drops duplicates, and the
        // LinkedHashMap keeps files in the order they were first met.
        Map<VirtualFile, TreeSet<Integer>> starts = new LinkedHashMap<>();
        for (UsageInfo usage : usages) {
            VirtualFile file = usage.getVirtualFile();
            Segment segment = usage.getSegment();
            if (file != null && segment != null) {
                starts.computeIfAbsent(file, f -> new TreeSet<>()).add(segment.getStartOffset());
            }
        }
        // The element's own name joins the same descending pass; if it coincides with a usage, the
        // TreeSet keeps it once.
        if (!(element instanceof PsiFileSystemItem)) {
            TextRange nameRange = findNameRange();
            PsiFile file = element.getContainingFile();
            VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
            if (nameRange != null && virtualFile != null) {
                starts.computeIfAbsent(virtualFile, f -> new TreeSet<>()).add(nameRange.getStartOffset());
            }
        }

        for (Map.Entry<VirtualFile, TreeSet<Integer>> entry : starts.entrySet()) {
            Document document = FileDocumentManager.getInstance().getDocument(entry.getKey());
            // A file without a document, or a read-only file, is skipped entirely.
            if (document == null || !entry.getKey().isWritable()) {
                continue;
            }
            // Replacing from the end keeps the earlier offsets valid when the names differ in
            // length. With "ab" renamed to "abcd" at 2 and 10, doing 2 first would move the second
            // occurrence to 12.
            for (int start : entry.getValue().descendingSet()) {
                int end = start + oldName.length();
                // The text is checked again, so a stale offset, or one covered by an earlier
                // replacement, is left alone.
                if (end <= document.getTextLength() && oldName.equals(document.getText(new TextRange(start, end)))) {
                    document.replaceString(start, end, newName);
                }
            }
        }
        // The PSI is brought up to date with the edited documents before any file is renamed.
        PsiDocumentManager.getInstance(myProject).commitAllDocuments();

        if (element instanceof PsiFileSystemItem) {
            VirtualFile file = ((PsiFileSystemItem) element).getVirtualFile();
            if (file != null) {
                try {
                    // A failed rename is only logged, and the text replacements made above stay.
                    file.rename(this, newName);
                } catch (IOException e) {
                    CodeTogetherCore.log("Could not rename " + file.getPath() + " to " + newName, e);
                }
            }
        }
    }

    @Override
    protected @NotNull String getCommandName() {
        return "Rename " + oldName + " to " + newName;
    }

    /**
     * Where the element's own name stands in its file: its name identifier when it has a separate
     * one, else the name at its text offset, else the first whole-word occurrence within its text.
     */
    private TextRange findNameRange() {
        if (element instanceof PsiNameIdentifierOwner) {
            PsiElement identifier = ((PsiNameIdentifierOwner) element).getNameIdentifier();
            TextRange range = identifier != null ? identifier.getTextRange() : null;
            // The identifier is used only while it still reads the old name.
            if (range != null && oldName.equals(identifier.getText())) {
                return range;
            }
        }
        PsiFile file = element.getContainingFile();
        String fileText = file != null ? file.getText() : null;
        TextRange elementRange = element.getTextRange();
        if (fileText == null || elementRange == null) {
            return null;
        }
        int offset = element.getTextOffset();
        // The text offset is used only if the old name really starts there.
        if (offset >= 0 && offset + oldName.length() <= fileText.length() && fileText.startsWith(oldName, offset)) {
            return new TextRange(offset, offset + oldName.length());
        }
        // The fallback scan stays inside the element's range, clipped to the file length, and a
        // match must end within it.
        int end = Math.min(elementRange.getEndOffset(), fileText.length());
        for (int index = fileText.indexOf(oldName, elementRange.getStartOffset()); index >= 0
                && index + oldName.length() <= end; index = fileText.indexOf(oldName, index + 1)) {
            if (isWholeWord(fileText, index, oldName.length())) {
                return new TextRange(index, index + oldName.length());
            }
        }
        return null;
    }

    private boolean isInScope(PsiElement psiElement) {
        // No scope means everything is in scope. An element without a virtual file is never in
        // scope.
        if (scope == null) {
            return true;
        }
        PsiFile file = psiElement.getContainingFile();
        VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
        return virtualFile != null && scope.contains(virtualFile);
    }

    private static String key(UsageInfo usage) {
        Segment segment = usage.getSegment();
        VirtualFile file = usage.getVirtualFile();
        return (file != null ? file.getUrl() : "") + '#' + (segment != null ? segment.getStartOffset() : -1);
    }

    private static boolean isWholeWord(String text, int start, int length) {
        int end = start + length;
        // The characters on both sides must not be Java identifier characters. For example, "name"
        // in "a.name(" matches, but not in "myname".
        return (start == 0 || !Character.isJavaIdentifierPart(text.charAt(start - 1)))
                && (end >= text.length() || !Character.isJavaIdentifierPart(text.charAt(end)));
    }

    /**
     * The element's name: a file's or directory's name, a named element's name, or else the text of
     * an element that is a single word.
     */
    private static String nameOf(PsiElement element) {
        if (element instanceof PsiFileSystemItem) {
            return ((PsiFileSystemItem) element).getName();
        }
        String name = PsiUtils.getName(element, false);
        if (name == null) {
            String text = element.getText();
            // Only text made entirely of identifier characters counts as a name; "foo" does,
            // "foo()" does not.
            if (text != null && !text.isEmpty() && text.chars().allMatch(Character::isJavaIdentifierPart)) {
                name = text;
            }
        }
        // An empty name is treated as no name.
        return name == null || name.isEmpty() ? null : name;
    }
}
