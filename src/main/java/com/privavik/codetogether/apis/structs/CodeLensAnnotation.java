package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

/**
 * programmatic code lens annotation/unit test result
 */
public class CodeLensAnnotation {
    /**
     * Both range and a separate line number are carried for the annotation.
     */
    public Range range;
    public int line;
    public String tooltip;
    public TestResult.TestStatus testStatus;
}
