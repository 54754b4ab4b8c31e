/*
 * Incoming calls that revoke control of a file, named by URI MD5 and lock id, or ensure the host
 * holds control of a path.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

public interface IFileEditService extends IIncomingAPI {
	void controlRevoked(String uriMD5, String lockId);
	void ensureHostHasControl(String path);
}
