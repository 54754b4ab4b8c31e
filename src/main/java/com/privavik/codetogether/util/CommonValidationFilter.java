/*
 * Decides whether a file is left out of a session by matching its path against include and exclude
 * glob lists. Each glob is compiled to a regex by GlobToRegex. The path comes from the session's
 * module URI with everything up to the first '/' at or after index 10 removed. When both lists are
 * present, a file is excluded unless it matches an include glob and no exclude glob. With one
 * list, only that list applies, and with neither list nothing is excluded.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.session.Session;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CommonValidationFilter {
    private Session session;
    private List<Pattern> includeGlobs;
    private List<Pattern> excludeGlobs = new ArrayList<>();

    /**
     * Null arrays and blank entries are skipped, and each pattern is trimmed before it is
     * compiled.
     */
    public CommonValidationFilter(Session session, String[] includePatterns, String[] excludePatterns, boolean caseSensitive) {
        includeGlobs = new ArrayList<>();
        if (includePatterns != null) {
            for (String pattern: includePatterns) {
                pattern = pattern.trim();
                if (pattern.length() > 0) {
                    includeGlobs.add(GlobToRegex.toRegexPattern(pattern, caseSensitive));
                }
            }
        }

        if (excludePatterns != null) {
            for (String pattern: excludePatterns) {
                pattern = pattern.trim();
                if (pattern.length() > 0) {
                    excludeGlobs.add(GlobToRegex.toRegexPattern(pattern, caseSensitive));
                }
            }
        }
        this.session = session;
    }

    public boolean isExcluded(VirtualFile resource) {
        if (hasIncludePatterns() && hasExcludePatterns()) {
            return !isIncludedByPattern(resource) || isExcludedByPattern(resource);
        } else if (hasIncludePatterns()) {
            return !isIncludedByPattern(resource);
        } else if (hasExcludePatterns()) {
            return isExcludedByPattern(resource);
        }

        return false;
    }

    private boolean hasIncludePatterns() {
        return !includeGlobs.isEmpty();
    }

    private boolean hasExcludePatterns() {
        return !excludeGlobs.isEmpty();
    }

    private boolean isIncludedByPattern(VirtualFile resource) {
        String uri = session.modules.toURI(resource);

        // Skip the URI prefix and match the globs against the rest of the path.
        int loc = uri.indexOf('/', 10);
        // A URI with no such slash passes the include check and fails the exclude check, so it is
        // never excluded.
        if (loc == -1) {
            return true;
        }

        String candidate = uri.substring(loc + 1);

        for (Pattern glob: includeGlobs) {
            // matches() requires the regex to cover the whole candidate path, not just part of it.
            if (glob.matcher(candidate).matches()) {
                return true;
            }
        }

        return false;
    }

    private boolean isExcludedByPattern(VirtualFile resource) {
        String uri = session.modules.toURI(resource);

        // Skip the URI prefix and match the globs against the rest of the path.
        int loc = uri.indexOf('/', 10);
        // As in the include check, a URI without a slash after the prefix is never treated as
        // excluded.
        if (loc == -1) {
            return false;
        }

        String candidate = uri.substring(loc + 1);

        for (Pattern glob: excludeGlobs) {
            if (glob.matcher(candidate).matches()) {
                return true;
            }
        }
        return false;
    }
}
