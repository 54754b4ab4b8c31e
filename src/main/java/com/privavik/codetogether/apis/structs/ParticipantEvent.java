/*
 * Event with an integer type code and a raw JsonElement payload; both fields are package-private.
 */
package com.privavik.codetogether.apis.structs;

import com.google.gson.JsonElement;

public class ParticipantEvent {

    public static final int FOLLOW = 0;
    public static final int UNFOLLOW = 1;
    public static final int CONTROL = 2;

    int type;
    JsonElement data;
}
