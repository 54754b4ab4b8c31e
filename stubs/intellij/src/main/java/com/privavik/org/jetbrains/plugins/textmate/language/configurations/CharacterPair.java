// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
package com.privavik.org.jetbrains.plugins.textmate.language.configurations;

/** An opening and a closing bracket of a language configuration, e.g. "{" and "}". */
public final class CharacterPair {
    private final String left;
    private final String right;

    public CharacterPair(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }
}
