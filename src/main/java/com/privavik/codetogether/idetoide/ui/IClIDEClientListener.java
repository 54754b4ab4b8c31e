/*
 * Callback receiving each new session state for a joined session.
 */
package com.privavik.codetogether.idetoide.ui;

import com.privavik.codetogether.idetoide.apis.SessionState;

public interface IClIDEClientListener {
  
  void stateChanged( SessionState state );
  
}
