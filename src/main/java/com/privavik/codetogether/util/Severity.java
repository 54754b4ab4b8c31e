/*
 * Three levels; declaration order sets ordinals, INFO lowest and ERROR highest.
 */
package com.privavik.codetogether.util;

public enum Severity {
    INFO,
    WARNING,
    ERROR;
}
