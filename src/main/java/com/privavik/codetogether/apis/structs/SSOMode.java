/*
 * Two-value mode, OFF or REQUIRED, whose ordinals are 0 and 1.
 */
package com.privavik.codetogether.apis.structs;

public enum SSOMode {
    OFF,
    REQUIRED
}
