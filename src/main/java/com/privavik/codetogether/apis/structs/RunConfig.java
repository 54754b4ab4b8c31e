/*
 * Run configuration with id, name, a RunType of TEST, TASK, LAUNCH or BUILD, and a string details
 * map.
 */
package com.privavik.codetogether.apis.structs;

import java.util.Map;

public class RunConfig {
    public static enum RunType { TEST, TASK, LAUNCH, BUILD};
    public String id;
    public String name;
    public RunType type;
    public Map<String, String> details;
}
