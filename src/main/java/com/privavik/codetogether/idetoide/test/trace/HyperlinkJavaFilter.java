package com.privavik.codetogether.idetoide.test.trace;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.intellij.execution.filters.Filter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HyperlinkJavaFilter implements Filter {

  /**
   * Patterns ending in '*' match as plain prefixes; the others become "at X." when capitalised, or
   * get a trailing '.' when the last segment starts with a capital.
   */
  private static final String[] FILTER_PATTERNS = {
      "jdk.internal.reflect.*", 
      "org.eclipse.jdt.internal.junit",
      "org.eclipse.jdt.internal.junit", 
      "org.eclipse.jdt.internal.junit",
      "org.eclipse.jdt.internal.junit", 
      "org.junit.*", 
      "org.opentestj.*", 
      "sun.reflect.*",
      "java.lang.reflect.Method.invoke", 
      "junit.framework.Assert",
      "junit.framework.TestCase", 
      "junit.framework.TestResult", 
      "junit.framework.TestResult$1",
      "junit.framework.TestSuite", 
      "java.util.*"
  };

  private static final String FRAME_PREFIX = "at ";

  private final ClSession session;

  public HyperlinkJavaFilter(ClSession session) {
    this.session = session;
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    // Both parentheses must exist, since the hyperlink spans the text between the last '(' and the
    // last ')'.
    int l = line.lastIndexOf("(");
    int r = line.lastIndexOf(")");
    if (l == -1 || r == -1) {
      return null;
    }
    
    String firstPart = line;
    int indexOfFramePrefix = firstPart.indexOf(FRAME_PREFIX);
    if (indexOfFramePrefix == -1) {
      return null;
    }
    if(shouldExclude(line)) {
      //filter out library frames.
      return null;
    }
    firstPart = firstPart.substring(indexOfFramePrefix);
    int bracket = firstPart.lastIndexOf('(');
    if (bracket == -1) {
      return null;
    }
    // The text between "at " and the last '(' is the qualified method, e.g. "com.x.Foo$Bar.run".
    firstPart = firstPart.substring(FRAME_PREFIX.length(), bracket);
    firstPart = firstPart.trim();
    
    // A '/' separates a module prefix such as "java.base/"; only the part after it names the
    // class.
    int indexOfModuleSeparator = firstPart.lastIndexOf('/');
    if( indexOfModuleSeparator != -1) {
    	firstPart = firstPart.substring(indexOfModuleSeparator+1);
    }
    
    firstPart = firstPart.substring(0, firstPart.lastIndexOf('.')); //Strip the method name
    
    // Inner classes share their outer class's source file, so the name is cut at the first '$'.
    int innerSeparatorIndex = firstPart.indexOf('$');
    if(innerSeparatorIndex != -1) { //Strip any inner class name
    	firstPart = firstPart.substring(0, innerSeparatorIndex);
    }
    
    String lineNumberPart = line;
    // Takes the text from the first ':' to the last ')', e.g. "Foo.java:42)" gives "42". A frame
    // with no line number, such as "Native Method", fails to parse and yields no link.
    lineNumberPart = lineNumberPart.substring(lineNumberPart.indexOf(':') + 1, lineNumberPart.lastIndexOf(')'));
    
    try {
      int lineNumber = Integer.parseInt(lineNumberPart);
      
      if (lineNumber <= 0) {
        return null;
      }
      
      // entireLength is the text length up to the end of this line, so the line starts at
      // entireLength - line.length(). With entireLength 100, a 40-char line and '(' at 20, the
      // link starts at 81.
      int lineStart = entireLength - line.length() + l + 1;
      int lineEnd = entireLength - line.length() + r;
      
      String pathToMatch = firstPart.replace('.', '/') + ".java";

      // The hyperlink line is zero-based, while stack traces count from 1.
      LazyOpenFileHyperlinkInfo info = new LazyOpenFileHyperlinkInfo(session, pathToMatch, lineNumber-1);        
      return new Result(lineStart, lineEnd, info);
      
    } catch (NumberFormatException e) {
      return null;
    }    
  }
  
  /**
   * Returns true when the frame belongs to one of the excluded library packages or classes.
   */
  private boolean shouldExclude(String line) {
    for(int i = FILTER_PATTERNS.length - 1; i >= 0; i--) {
      String pattern = FILTER_PATTERNS[i];
      int len = pattern.length() - 1;
      if(pattern.charAt(len) == '*') { //If we have a wildcard, cut it off and compare
        pattern = pattern.substring(0, len);
      } else if(Character.isUpperCase(pattern.charAt(0))) { //If starts with a capital, its probably not lowercase package.
        pattern = FRAME_PREFIX + pattern + '.';
      } else {
        int lastDotIndex = pattern.lastIndexOf('.');
        
        if(lastDotIndex != -1 && lastDotIndex != len) { //Not the last character
          if(Character.isUpperCase(pattern.charAt(lastDotIndex+1))) { //Next character to the '.' is a capital
            pattern += '.';
          }
        }
      }
      // The test is "> 0", not ">= 0", so a pattern found at index 0 does not count as a match.
      if(line.indexOf(pattern) > 0) {
        return true;
      }
    }
    return false;
  }
}
