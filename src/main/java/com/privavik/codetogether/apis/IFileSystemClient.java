/*
 * Outbound calls to the remote side: ask whether target should be overwritten by source, announce
 * a move before and after it happens, and open a file with a given encoding.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface IFileSystemClient extends IOutboundAPI {

    boolean shouldOverwrite(FileStat source, FileStat target);

    void onDidMove(String from, String to);
    void onWillMove(String from, String to);

    void openFile(String file, String encoding);
}
