/*
 * Feeds the IDE's go-to-file search with files from the session bound to the given project. Both
 * methods first look up that project's session through the session manager and return an empty
 * array when there is none. Otherwise they ask the shared session file system for every file under
 * the session's uuid. getNames hands back bare file names, and getItemsByName turns the matching
 * files into PSI files the IDE can navigate to.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Provides contributions to the Open File dialog for files 
 * in the CodeTogether session of the project.
 */

public class GotoSessionFileContributor implements ChooseByNameContributor {

	@Override
	public @NotNull String[] getNames(Project project, boolean includeNonProjectItems) {
		String sessionId;
		// Only the session's uuid is kept, because it keys the file lookup below.
		Optional<ClSession> match = ClSessionManager.getInstance().getFor(project);
		if (match.isPresent()) {
			sessionId = match.get().uuid;
		} else {
			return new String[0];
		}
		
		Collection<SessionVirtualFile> files = SessionFileSystem.getInstance().getAllFiles(sessionId);
		
		// Names are not deduplicated, so two files with the same name in different folders give
		// that name twice.
		return files.stream()
				.map(VirtualFile::getName)
				.toArray(String[]::new);
	}

	@Override
	public @NotNull NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
		String sessionId;
		Optional<ClSession> match = ClSessionManager.getInstance().getFor(project);
		if (match.isPresent()) {
			sessionId = match.get().uuid;
		} else {
			return NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
		}
		
		// The search text becomes a glob over the file name, so "*.java" matches "Main.java". A
		// file is kept if its name equals the chosen name or fits this glob.
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		
		return SessionFileSystem.getInstance().getAllFiles(sessionId).stream()
				.filter(file -> file.getName().equals(name) || matcher.matches(Paths.get(file.getName())))
				.map(file -> PsiManager.getInstance(project).findFile(file))
				.filter(f -> f != null)
				.toArray(NavigationItem[]::new);
	}

}
