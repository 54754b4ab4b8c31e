/*
 * Immutable alert holding a message, a scope, an optional tree action and a license flag. The
 * shorter constructors pass null for the action and false for the flag.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.tree.IStyledTreeAction;

public class AlertMessage {

  public final String message;
  public final String scope;
  public final IStyledTreeAction action;
  public final boolean license;

  public AlertMessage(String message, String scope) {
    this(message, scope, null, false);
  }

  public AlertMessage(String message, String scope, IStyledTreeAction action) {
    this(message, scope, action, false);
  }

  public AlertMessage(String message, String scope, IStyledTreeAction action, boolean license) {
    this.message = message;
    this.scope = scope;
    this.action = action;
    this.license = license;
  }

}
