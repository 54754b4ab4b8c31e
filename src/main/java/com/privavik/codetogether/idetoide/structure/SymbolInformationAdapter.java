/*
 * Turns a flat list of LSP SymbolInformation entries into a tree. A symbol's children are the
 * entries that name it as container and lie within its range. Every adapter built from one list
 * shares that list, and the list shrinks as children are claimed, so which parent gets an entry
 * depends on the order in which getChildren runs. Children are computed once and cached until
 * resetChildren is called.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.SymbolKind;

import java.util.List;
import java.util.stream.Collectors;

public class SymbolInformationAdapter implements ModelElementAdapter {

    /**
     * A shared, mutable list that getChildren removes from; removeAll on an unmodifiable JDK list
     * throws UnsupportedOperationException.
     */
    private final List<SymbolInformation> all;
    private final SymbolInformation info;
    private List<ModelElementAdapter> children;

    public SymbolInformationAdapter(SymbolInformation info,
                                    List<SymbolInformation> all) {
        this.info = info;
        this.all = all;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public Range getRange() {
        return info.getLocation().getRange();
    }

    @Override
    public RangeContext getRangeContext() {
        return info.getLocation().getRangeContext();
    }

    @Override
    public SymbolKind getKind() {
        return info.getKind();
    }

    @Override
    public List<ModelElementAdapter> getChildren() {
        if (children == null) {
            List<SymbolInformation> matching = all.stream()
                                                  .filter(this::isChild)
                                                  .collect(Collectors.toList());
            all.removeAll(matching);

            children = matching.stream()
                               .map(i -> new SymbolInformationAdapter(i, all))
                               .collect(Collectors.toList());
        }
        return children;
    }

    /**
     * A match needs the container name to equal this symbol's name and the child range to sit
     * inside the parent range, inclusive at both ends, comparing line and then character. For a
     * parent at 3:0–9:1, a child at 3:0–9:1 is accepted and one starting at 2:5 is rejected.
     */
    private boolean isChild(SymbolInformation child) {
        // A null container means the entry is not nested in anything, and a name match alone is
        // not enough because names can repeat.
        if (child.getContainerName() == null || !info.getName().equals(child.getContainerName()))
            return false;
        if (child.getLocation() != null) {
            Range childRange = child.getLocation().getRange();
            Range parentRange = info.getLocation().getRange();
            // check if child is within parent range
            Position start = childRange.getStart();
            Position parentStart = parentRange.getStart();
            if (start.getLine() < parentStart.getLine())
                return false;
            if (start.getLine() == parentStart.getLine() &&
                    start.getCharacter() < parentStart.getCharacter())
                return false;

            Position end = childRange.getEnd();
            Position parentEnd = parentRange.getEnd();
            if (end.getLine() > parentEnd.getLine())
                return false;
            if (end.getLine() == parentEnd.getLine() &&
                    end.getCharacter() > parentEnd.getCharacter())
                return false;
        } else {
            // An entry without a location cannot be placed inside a range, so it is never
            // attached.
            return false;
        }
        return true;
    }

    @Override
    public void resetChildren() {
        // The next getChildren scans again over whatever entries remain in the shared list.
        children = null;
    }
}
