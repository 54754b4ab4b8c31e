package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CodeSmellDetector;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Finds the problems of files that are not open in an editor, and so have no highlighting, by
 * running the project's inspections over them (the platform's code smell detector). Requests
 * that arrive before the analysis starts are analysed together, so one pass covers a burst of
 * files; a file asked for twice shares the pending result.
 */
public class FileProblemDetector {

	private final Project project;

	/**
	 * Files waiting for the next pass, with the futures their callers hold.
	 */
	private final Map<VirtualFile, CompletableFuture<List<CodeSmellInfo>>> pending = new LinkedHashMap<>();

	public FileProblemDetector(Project project) {
		this.project = project;
	}

	/**
	 * @return the problems found in the file, possibly none; an empty list for a file that cannot
	 *         be analysed (a folder, a deleted file) or when the analysis is cancelled
	 */
	public CompletableFuture<List<CodeSmellInfo>> findProblems(VirtualFile file) {
		if (file == null || !file.isValid() || file.isDirectory() || project.isDisposed()) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}

		CompletableFuture<List<CodeSmellInfo>> result;
		boolean startPass;
		synchronized (pending) {
			result = pending.get(file);
			if (result != null) {
				return result;
			}
			result = new CompletableFuture<>();
			// Only the request that finds the queue empty schedules a pass. Later requests join
			// that batch until analysePending takes it.
			startPass = pending.isEmpty();
			pending.put(file, result);
		}

		// The detector runs under a modal progress, which starts from the UI thread and outside
		// the caller's read action, so the pass is queued rather than run in place.
		if (startPass) {
			// The pass runs on the UI thread, so every future in the batch is completed there.
			ApplicationManager.getApplication().invokeLater(this::analysePending);
		}
		return result;
	}

	private void analysePending() {
		Map<VirtualFile, CompletableFuture<List<CodeSmellInfo>>> batch;
		synchronized (pending) {
			// The queue is copied and cleared under the lock. Requests that arrive during the pass
			// then start a new batch and a new pass.
			batch = new LinkedHashMap<>(pending);
			pending.clear();
		}

		List<VirtualFile> files = new ArrayList<>();
		batch.forEach((file, future) -> {
			if (file.isValid()) {
				files.add(file);
			} else {
				// A file deleted while it was queued completes with an empty list and is not
				// handed to the detector.
				future.complete(Collections.emptyList());
			}
		});
		if (files.isEmpty()) {
			return;
		}

		try {
			if (project.isDisposed()) {
				// Throwing here sends a disposed project down the cancellation path, so every
				// caller gets an empty list.
				throw new ProcessCanceledException();
			}
			List<CodeSmellInfo> problems = CodeSmellDetector.getInstance(project).findCodeSmells(files);

			// Each problem names its document; the document leads back to the file it belongs to.
			Map<VirtualFile, List<CodeSmellInfo>> byFile = new HashMap<>();
			FileDocumentManager documents = FileDocumentManager.getInstance();
			for (CodeSmellInfo problem : problems) {
				// A problem whose document maps to no file is dropped. A file with no problems
				// gets the empty default below.
				VirtualFile owner = documents.getFile(problem.getDocument());
				if (owner != null) {
					byFile.computeIfAbsent(owner, key -> new ArrayList<>()).add(problem);
				}
			}

			for (VirtualFile file : files) {
				// Stages attached without an executor run here, on the UI thread.
				batch.get(file).complete(byFile.getOrDefault(file, Collections.emptyList()));
			}
		} catch (ProcessCanceledException e) {
			// Cancellation is not an error: callers get no problems instead of a failed future.
			files.forEach(file -> batch.get(file).complete(Collections.emptyList()));
		} catch (Throwable t) {
			CodeTogetherCore.log(t);
			// All futures of the batch fail with the same throwable, so none is left incomplete.
			files.forEach(file -> batch.get(file).completeExceptionally(t));
		}
	}
}
