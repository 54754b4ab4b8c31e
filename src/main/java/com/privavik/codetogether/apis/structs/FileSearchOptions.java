/*
 * File search settings: roots, gitignore use, include and exclude patterns, fuzzy matching and a
 * limit. A string-keyed map adds RootOptions, each with its own gitignore flag and patterns.
 */
package com.privavik.codetogether.apis.structs;

import java.util.Map;

public class FileSearchOptions {

	public String[] rootUris;

	public boolean useGitIgnore;

	public String[] includePatterns;

	public String[] excludePatterns;

	public boolean fuzzyMatch;

	public int limit;

	public Map<String, RootOptions> rootOptions;

	public static final class RootOptions {
		public boolean useGitIgnore;

		public String[] includePatterns;

		public String[] excludePatterns;
	}

}
