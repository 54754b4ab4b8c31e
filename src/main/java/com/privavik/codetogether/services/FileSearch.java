/*
 * Searches the session's project content for files whose simple name contains the given text and
 * returns up to 50 of their session URIs in an already-completed future. init must run first,
 * because find reads the project and module mapping from the bound session. The walk skips
 * directories, names that fail the glob, files the optional include/exclude filter rejects and
 * anything under a node_modules folder.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSearchService;
import com.privavik.codetogether.apis.structs.FileSearchOptions;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.util.CommonValidationFilter;
import com.intellij.openapi.roots.ProjectFileIndex;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class FileSearch implements IFileSearchService {

	private Session session;

	public FileSearch() {
		// noop
	}

	@Override
	public void init(IBackendConnection connection) {
		session = SessionManager.getInstance().getFor(connection);
	}

	@Override
	public void dispose() {
		// noop
	}

	@Override
	public CompletableFuture<String[]> find(String searchPattern, FileSearchOptions options) {
		List<String> results = new ArrayList<String>();
		// The advanced filter is built only when both include and exclude patterns are supplied;
		// if either is null, no extra filtering is applied.
		CommonValidationFilter advancedFilter = options.excludePatterns == null || options.includePatterns == null ? null
				: new CommonValidationFilter(session, options.includePatterns, options.excludePatterns, true);
		// A null pattern becomes "*" and matches every name; "Foo" becomes "*Foo*", which matches
		// "MyFooBar.java".
		String pattern = searchPattern != null ? "*" + searchPattern + "*" : "*";
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		PathMatcher nodeModuleMatcher = FileSystems.getDefault().getPathMatcher("glob:**/node_modules/**");

		ProjectFileIndex.getInstance(session.project).iterateContent(fileOrDir -> {
			// Returning false from the iterator ends the whole walk, while true moves on to the
			// next entry.
			if (!fileOrDir.exists())
				return false;

			if (fileOrDir.isDirectory())
				return true;

			// Only the file's own name is matched here, not its path.
			if (!matcher.matches(Paths.get(fileOrDir.getName())))
				return true;

			if (advancedFilter != null && advancedFilter.isExcluded(fileOrDir))
				return true;

			// The full path is tested so files nested at any depth below a node_modules folder are
			// dropped.
			if (nodeModuleMatcher.matches(Paths.get(fileOrDir.getPath())))
				return true;

			// Files the session cannot map to a URI are skipped.
			String uri = session.modules.toURI(fileOrDir);
			if (uri != null)
				results.add(uri);

			return true;
		});

		List<String> toReturn = results;
		// The cap is applied after the full walk: 120 matches return the first 50 in iteration
		// order.
		if (results.size() > 50)
			toReturn = results.subList(0, 50);

		return CompletableFuture.completedFuture(toReturn.toArray(new String[0]));
	}

}
