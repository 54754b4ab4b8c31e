// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A file's PSI answered from its text: the children are the text's leaves (words, white space runs and single
// other characters, see LeafPsiElement). The only references are plain ones found by scanning the text: a word refers to
// the first declaration of that name in the file (`class X`, `interface X`, `enum X`, or a method `X(...) {`); the
// declarations also serve Go to Symbol (TextSymbolContributor).
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFileImpl extends UserDataHolderBase implements PsiFile {
	private final FileViewProvider viewProvider;
	private PsiFile originalFile;

	public PsiFileImpl(@NotNull FileViewProvider viewProvider) {
		this.viewProvider = viewProvider;
	}

	@Override
	public @NotNull FileViewProvider getViewProvider() {
		return viewProvider;
	}

	@Override
	public @Nullable VirtualFile getVirtualFile() {
		return viewProvider.getVirtualFile();
	}

	@Override
	public String getName() {
		VirtualFile file = getVirtualFile();
		if (file != null) {
			return file.getName();
		}
		return viewProvider instanceof SingleRootFileViewProvider ? ((SingleRootFileViewProvider) viewProvider).getName() : "";
	}

	@Override
	public @NotNull Project getProject() {
		return viewProvider.getManager().getProject();
	}

	@Override
	public PsiManager getManager() {
		return viewProvider.getManager();
	}

	@Override
	public @NotNull Language getLanguage() {
		return viewProvider.getBaseLanguage();
	}

	@Override
	public @Nullable FileType getFileType() {
		VirtualFile file = getVirtualFile();
		return file != null ? file.getFileType() : null;
	}

	@Override
	public @Nullable PsiDirectory getParent() {
		return getContainingDirectory();
	}

	@Override
	public @Nullable PsiDirectory getContainingDirectory() {
		VirtualFile file = getVirtualFile();
		VirtualFile parent = file != null ? file.getParent() : null;
		return parent != null ? getManager().findDirectory(parent) : null;
	}

	@Override
	public @NotNull PsiFile getContainingFile() {
		return this;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isValid() {
		VirtualFile file = getVirtualFile();
		return file == null || file.isValid();
	}

	@Override
	public boolean isPhysical() {
		return viewProvider.isPhysical();
	}

	@Override
	public @NotNull String getText() {
		return viewProvider.getContents().toString();
	}

	@Override
	public @NotNull TextRange getTextRange() {
		return new TextRange(0, getTextLength());
	}

	@Override
	public int getTextLength() {
		return viewProvider.getContents().length();
	}

	@Override
	public int getTextOffset() {
		return 0;
	}

	@Override
	public int getStartOffsetInParent() {
		return 0;
	}

	/** The leaves of the whole text, in order; a declared name is its declaration (whose parent is this file). */
	@Override
	public @NotNull PsiElement[] getChildren() {
		CharSequence text = viewProvider.getContents();
		List<PsiElement> leaves = new ArrayList<>();
		Map<Integer, PsiElement> declarations = new HashMap<>();
		declarations().forEach(d -> declarations.putIfAbsent(d.getTextOffset(), d));
		int offset = 0;
		while (offset < text.length()) {
			LeafPsiElement leaf = LeafPsiElement.at(this, text, offset);
			leaves.add(declarations.getOrDefault(offset, leaf));
			offset = leaf.getTextRange().getEndOffset();
		}
		return leaves.toArray(PsiElement.EMPTY_ARRAY);
	}

	@Override
	public @Nullable PsiElement getFirstChild() {
		return findElementAt(0);
	}

	@Override
	public @Nullable PsiElement getLastChild() {
		int length = getTextLength();
		return length > 0 ? findElementAt(length - 1) : null;
	}

	@Override
	public @Nullable PsiElement getNextSibling() {
		return null;
	}

	@Override
	public @Nullable PsiElement getPrevSibling() {
		return null;
	}

	@Override
	public @Nullable PsiElement findElementAt(int offset) {
		CharSequence text = viewProvider.getContents();
		if (offset < 0 || offset >= text.length()) {
			return null;
		}
		return LeafPsiElement.at(this, text, offset);
	}

	/** The word at the offset as a reference to the first declaration of its name in the text, or null if none. */
	@Override
	public @Nullable PsiReference findReferenceAt(int offset) {
		PsiElement word = findElementAt(offset);
		// Any leaf with the same text counts, even in comments or strings, and there is no scope:
		// a name always resolves to its first declaration in this file, unlike the platform's
		// language-aware resolve.
		PsiElement target = word == null ? null
				: declarations().stream().filter(d -> d.getText().equals(word.getText())).findFirst().orElse(null);
		return target == null ? null : new PsiReference() {
			@Override
			public @NotNull PsiElement getElement() {
				return word;
			}

			@Override
			public PsiElement resolve() {
				return target;
			}
		};
	}

	/** The names declared in the text (`class X`, `interface X`, `enum X`, a method `X(...) {`), in order. */
	public @NotNull List<Declaration> declarations() {
		List<Declaration> found = new ArrayList<>();
		Matcher m = DECLARATION.matcher(viewProvider.getContents());
		while (m.find()) {
			int group = m.group(1) != null ? 1 : 2;
			found.add(new Declaration(this, m.start(group), m.group(group)));
		}
		return found;
	}

	private static final Pattern DECLARATION = Pattern.compile(
			"\\b(?:class|interface|enum)\\s+([\\w$]+)|\\b([\\w$]+)\\s*\\([^()]*\\)\\s*\\{");

	/** A declared name: a word of the text that navigates to itself. */
	public static final class Declaration extends LeafPsiElement implements NavigatablePsiElement {
		Declaration(PsiFile file, int start, String name) {
			super(file, start, name);
		}

		@Override
		public String getName() {
			return getText();
		}

		@Override
		public boolean canNavigate() {
			return getContainingFile().getVirtualFile() != null;
		}

		@Override
		public void navigate(boolean requestFocus) {
			new OpenFileDescriptor(getProject(), getContainingFile().getVirtualFile(), getTextOffset()).navigate(requestFocus);
		}
	}

	/** A non-physical file of the same kind over a new document holding the current text. */
	@Override
	public PsiElement copy() {
		Document document = new DocumentImpl(viewProvider.getContents());
		SingleRootFileViewProvider copyProvider = new SingleRootFileViewProvider(getManager(), getName(), getLanguage(), document);
		PsiFile copy = copyProvider.getPsi(getLanguage());
		if (copy instanceof PsiFileImpl) {
			((PsiFileImpl) copy).originalFile = this;
		}
		return copy;
	}

	@Override
	public @NotNull PsiFile getOriginalFile() {
		return originalFile != null ? originalFile : this;
	}

	@Override
	public void navigate(boolean requestFocus) {
		VirtualFile file = getVirtualFile();
		if (file != null) {
			FileEditorManager.getInstance(getProject()).openFile(file, requestFocus);
		}
	}

	@Override
	public boolean canNavigate() {
		return getVirtualFile() != null;
	}

	@Override
	public ItemPresentation getPresentation() {
		return new ItemPresentation() {
			@Override
			public String getPresentableText() {
				return getName();
			}

			@Override
			public String getLocationString() {
				PsiDirectory parent = getContainingDirectory();
				return parent != null ? parent.getVirtualFile().getPresentableUrl() : null;
			}

			@Override
			public Icon getIcon(boolean unused) {
				// No icon here; the platform shows the file type's icon.
				return null;
			}
		};
	}

	@Override
	public String toString() {
		return "PsiFile:" + getName();
	}
}
