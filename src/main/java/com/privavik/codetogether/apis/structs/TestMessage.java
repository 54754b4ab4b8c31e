/*
 * Test message with a location and expected and actual output strings.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Location;

public class TestMessage {
    public String message;
    public Location location;
    public String expectedOutput;
    public String actualOutput;
}
