package com.privavik.codetogether.idetoide.formatting;

/**
 * The indentation settings of an editor: how wide a tab is and whether indentation is made of
 * spaces instead of tabs.
 */
public class TabSpacesInfo {

    private final int tabSize;
    private final boolean insertSpaces;

    /**
     * Values are kept as given; getTabSpaces always passes a tab size of at least 1.
     */
    public TabSpacesInfo(int tabSize, boolean insertSpaces) {
        this.tabSize = tabSize;
        this.insertSpaces = insertSpaces;
    }

    public int getTabSize() {
        return tabSize;
    }

    public boolean isInsertSpaces() {
        return insertSpaces;
    }

    @Override
    public String toString() {
        return "TabSpacesInfo [tabSize=" + tabSize + ", insertSpaces=" + insertSpaces + "]";
    }
}
