/*
 * Client-side callbacks: shouldOverwrite decides from the target and source FileStat, onWillMove
 * and onDidMove carry source and target paths, and openFile carries an encoding string.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

/**
 * This is the client reference for {@link IClFileSystem} API.
 *
 */
public interface IClFileSystemClient extends IClIncomingAPI {

	public boolean shouldOverwrite(FileStat target, FileStat source);

	public void onDidMove(String source, String target);

	public void onWillMove(String source, String target);

	public void openFile(String resource, String encoding);

	public String getSession();

}
