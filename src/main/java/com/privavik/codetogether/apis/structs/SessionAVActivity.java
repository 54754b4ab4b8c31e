/*
 * Session activity with two participant arrays and a message. Equality compares the message and
 * the content of both arrays, in order.
 */
package com.privavik.codetogether.apis.structs;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * AV activity of the session; null and empty participant arrays compare as equal
 */
public class SessionAVActivity {
    /**
     * participants connected to the conversation
     */
    public String[] connected;
    
    /**
     * participants sharing their screen
     */
    public String[] sharingScreen;
    
    public String activityMsg;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SessionAVActivity)) {
            return false;
        }
        SessionAVActivity o = (SessionAVActivity)other;
        // Null-safe, so two null messages are equal.
        if (!Objects.equals(activityMsg, o.activityMsg)) {
            return false;
        }
        if (!areSame(connected, o.connected)) {
            return false;
        }
        if (!areSame(sharingScreen, o.sharingScreen)) {
            return false;
        }
        return true;
    }
    
    /**
     * If either array is null or empty, the two match only when both are. Otherwise they must hold
     * equal strings in the same order, so [a,b] and [b,a] differ.
     */
    private boolean areSame(String[] a1, String[] a2) {
        if (isEmpty(a1) || isEmpty(a2)) {
            if (isEmpty(a1) != isEmpty(a2)) {
                return false;
            }
        } else {
            // Arrays.asList wraps without copying and gives element-wise List equality that also
            // handles null entries.
            List<String> l1 = Arrays.asList(a1);
            List<String> l2 = Arrays.asList(a2);
            if (!l1.equals(l2)) {
                return false;
            }
        }
        return true;
    }

    private boolean isEmpty(String[] arr) {
        return arr == null || arr.length == 0;
    }
}
