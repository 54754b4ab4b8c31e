/*
 * Holds the parameters of a join and drives its progress dialog. The constructor creates and shows
 * the dialog on the UI thread before returning. status and close post their updates to the UI
 * thread without waiting. ready and getCursorMode read the dialog directly.
 */
package com.privavik.codetogether.idetoide.ui;

import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.idetoide.ui.dialog.JoiningDialog;
import com.privavik.codetogether.util.UIUtils;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

public class ClJoining {
  public final JoinCursorMode initialCursorMode;
  public final URI wsURL;
  public final char[] password;
  public final String hostName;
  
  private JoiningDialog dialog;

  public ClJoining( URI wsURL, char[] password, String hostName, JoinCursorMode initialCursorMode ) {
    super();
    
    this.wsURL = wsURL;
    this.password = password;
    this.hostName = hostName;
    this.initialCursorMode = initialCursorMode;
    // Runs synchronously so dialog is already set when the constructor returns; the other methods
    // all dereference it.
    UIUtils.runInUISync( () -> showJoining() );
  }

  private void showJoining() {
    dialog = new JoiningDialog( initialCursorMode, hostName );
    dialog.showAsync();
  }

  public void status( int progressOf1000, String message ) {
    UIUtils.runInUIAsync( () -> {
      dialog.status( progressOf1000, message );             
    } );
  }

  public void close() {
    UIUtils.runInUIAsync( () -> {
      // Closes the dialog with exit code -1.
      dialog.close( -1 );             
    } );
  }
  
  public CompletableFuture<Boolean> ready() {
    return dialog.ready();
  }
  
  public JoinCursorMode getCursorMode() {
    return dialog.getCursorMode();
  }
}
