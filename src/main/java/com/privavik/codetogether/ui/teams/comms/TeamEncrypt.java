/*
 * Marker annotation without members, retained at run time so reflection can detect it.
 */
package com.privavik.codetogether.ui.teams.comms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TeamEncrypt {
}
