/*
 * Three-value team mode: OFF, OPTIONAL or REQUIRED.
 */
package com.privavik.codetogether.apis.structs;

public enum TeamMode {
    OFF,
    OPTIONAL,
    REQUIRED
}
