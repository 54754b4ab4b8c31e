// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A plain text search: no index, the project's files (or those under the model's directory) are read one by one
// (open documents as they are in memory) and every match of the model's text is reported as a usage.
package com.intellij.find.impl;

import com.intellij.find.FindBundle;
import com.intellij.find.FindModel;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.ProjectFiles;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.FindUsagesProcessPresentation;
import com.intellij.util.Processor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FindInProjectUtil {
	private static final long MAX_FILE_LENGTH = 10L * 1024 * 1024;

	private FindInProjectUtil() {
	}

	/** Takes the directory of the file (or the directory) in the context. */
	public static void setDirectoryName(@NotNull FindModel model, @NotNull DataContext dataContext) {
		VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
		VirtualFile dir = file == null ? null : file.isDirectory() ? file : file.getParent();
		if (dir != null) {
			model.setDirectoryName(dir.getPath());
		}
	}

	/** Takes the text to find from the selection of the context's editor. */
	public static void initStringToFindFromDataContext(@NotNull FindModel model, @NotNull DataContext dataContext) {
		Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
		if (editor != null) {
			FindModel.initStringToFind(model, editor.getSelectionModel().getSelectedText());
		}
	}

	public static void findUsages(@NotNull FindModel model, @NotNull Project project, @NotNull Processor<? super UsageInfo> consumer,
			@NotNull FindUsagesProcessPresentation presentation) {
		findUsages(model, project, null, presentation, Set.of(), consumer);
	}

	/**
	 * Searches until done, cancelled, or the consumer returns false; then sets the indicator's text to "completed".
	 * Called on the Swing thread with an indicator, the search runs on a pooled thread instead.
	 */
	public static void findUsages(@NotNull FindModel model, @NotNull Project project, @Nullable ProgressIndicator indicator,
			@NotNull FindUsagesProcessPresentation presentation, @NotNull Set<? extends VirtualFile> filesToStart,
			@NotNull Processor<? super UsageInfo> consumer) {
		// filesToStart is ignored here; the platform searches those files first.
		if (indicator != null && ApplicationManager.getApplication().isDispatchThread()) {
			ApplicationManager.getApplication().executeOnPooledThread(() -> search(model, project, indicator, consumer));
		} else {
			search(model, project, indicator, consumer);
		}
	}

	private static void search(FindModel model, Project project, @Nullable ProgressIndicator indicator,
			Processor<? super UsageInfo> consumer) {
		Pattern pattern = compile(model);
		if (pattern != null) {
			// The model's file filter is not applied here, so every file is searched; the platform
			// keeps only files matching its masks.
			String dir = model.isProjectScope() || model.getDirectoryName() == null ? null : model.getDirectoryName();
			ProjectFiles.forEachFile(project, file -> {
				if (indicator != null && indicator.isCanceled()) {
					return false;
				}
				if (dir != null && !file.getPath().startsWith(dir.endsWith("/") ? dir : dir + "/")) {
					return true;
				}
				return searchFile(project, file, pattern, consumer);
			});
		}
		if (indicator != null) {
			indicator.setText(FindBundle.message("find.progress.search.completed"));
		}
	}

	private static @Nullable Pattern compile(FindModel model) {
		String text = model.getStringToFind();
		if (text.isEmpty()) {
			return null;
		}
		String regex = model.isRegularExpressions() ? text : Pattern.quote(text);
		if (model.isWholeWordsOnly()) {
			regex = "(?<![\\w])" + regex + "(?![\\w])";
		}
		int flags = model.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		try {
			return Pattern.compile(regex, flags | Pattern.MULTILINE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean searchFile(Project project, VirtualFile file, Pattern pattern, Processor<? super UsageInfo> consumer) {
		CharSequence text = ReadAction.compute(() -> textOf(file));
		if (text == null) {
			return true;
		}
		Matcher m = pattern.matcher(text);
		PsiFile psiFile = null;
		while (m.find()) {
			if (m.end() == m.start()) {
				continue;
			}
			if (psiFile == null) {
				psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
				if (psiFile == null) {
					return true;
				}
			}
			if (!consumer.process(new UsageInfo(psiFile, m.start(), m.end()))) {
				return false;
			}
		}
		return true;
	}

	/** The open document's text, else the file's text; null for large or binary files. */
	private static @Nullable CharSequence textOf(VirtualFile file) {
		Document document = FileDocumentManager.getInstance().getCachedDocument(file);
		if (document != null) {
			return document.getImmutableCharSequence();
		}
		if (file.getLength() > MAX_FILE_LENGTH) {
			return null;
		}
		try {
			byte[] bytes = file.contentsToByteArray();
			for (int i = 0; i < Math.min(bytes.length, 8192); i++) {
				if (bytes[i] == 0) {
					return null;
				}
			}
			Charset charset = file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8;
			return new String(bytes, charset);
		} catch (IOException e) {
			return null;
		}
	}
}
