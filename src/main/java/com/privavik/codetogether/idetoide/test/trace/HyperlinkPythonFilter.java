/*
 * Turns Python test-output lines that start with a .py path and a line number into console links
 * covering the path and number. The failure form is tried first, so a line matching both forms is
 * read as a failure. The link's file is found later among the session's files.
 */
package com.privavik.codetogether.idetoide.test.trace;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.intellij.execution.filters.Filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HyperlinkPythonFilter implements Filter {

	private static final Pattern sourcePattern = Pattern.compile("^(\\S+[^\\n\\r]+.py):(\\d+)\\s+\\(");
	private static final Pattern failurePattern = Pattern.compile("^(\\S+[^\\n\\r]+.py):(\\d+):\\s+(AssertionError|Exception)");
	
	private final ClSession session;
	
	public HyperlinkPythonFilter(ClSession session) {
		this.session = session;
	}
	
	@Nullable
	@Override
	public Result applyFilter(@NotNull String line, int entireLength) {
		String path;
		int lineNumber;
		int pathStart;
		int pathEnd;
		
		Matcher matcher = failurePattern.matcher(line);
		boolean match = matcher.find();
		if(!match) {
			matcher = sourcePattern.matcher(line);
			match = matcher.find();
		}
			
		if(match) {
			path = matcher.group(1);
			
			try {
				lineNumber = Integer.parseInt(matcher.group(2));
	      if (lineNumber <= 0) {
	        return null;
	      }
	      
	      // entireLength minus this line's length is where the line starts in the console text.
	      // For example, entireLength 120 and a 20-character line give start 100, and group 2
	      // ending at 14 gives end 114.
	      pathStart = entireLength - line.length();
				pathEnd = entireLength - line.length() + matcher.end(2);
	      
        // Subtracts one to turn the trace's one-based number into the zero-based line the link
        // opens.
        LazyOpenFileHyperlinkInfo info = new LazyOpenFileHyperlinkInfo(session, path, lineNumber-1);        
        return new Result(pathStart, pathEnd, info);
			} catch (NumberFormatException e) {
	      return null;
			}
		}
		return null;
	}
}
