// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** Place of an action added to a {@link DefaultActionGroup}: first, last, or before/after an action id. */
public class Constraints {
    public static final Constraints FIRST = new Constraints(Anchor.FIRST, null);
    public static final Constraints LAST = new Constraints(Anchor.LAST, null);

    public final Anchor myAnchor;
    public final String myRelativeToActionId;

    public Constraints(Anchor anchor, String relativeToActionId) {
        this.myAnchor = anchor;
        this.myRelativeToActionId = relativeToActionId;
    }
}
