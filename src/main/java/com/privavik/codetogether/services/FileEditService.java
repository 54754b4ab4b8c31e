/*
 * Keeps the host holding edit control of files that are being edited locally, with one FileLock
 * per URI. ensureHostHasControl asks the edit manager to force control for the host, then restarts
 * a release timer on each call. When the timer fires, the lock is released and the entry dropped.
 * controlRevoked clears the held lock when the remote side takes it away. URIs travel as uppercase
 * MD5 hex strings, cached both ways in static maps shared by all instances.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileEditManager;
import com.privavik.codetogether.apis.IFileEditService;
import com.privavik.codetogether.apis.structs.FileEditLock;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.Exceptions;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileEditService implements IFileEditService {

	private IFileEditManager editManager;
	private Map<String, FileLock> locks = new HashMap<>();
	/**
	 * The two maps are filled together in uriToMD5, so controlRevoked can only resolve hashes of
	 * URIs hashed before.
	 */
	private static Map<String, String> uriToMD5s = Collections.synchronizedMap(new HashMap<String, String>());
	private static Map<String, String> md5sToURIs = Collections.synchronizedMap(new HashMap<String, String>());

	@Override
	public void init(IBackendConnection connection) {
		// editManager stays null until this future completes, and ensureHostHasControl skips lock
		// requests until then.
		connection.getService(IFileEditManager.class).thenAccept(service -> editManager = service);
	}

	@Override
	public void dispose() {
	}

	private class FileLock {
		String uri;
		FileEditLock hostLock = null;
		long lastLockRequest = -1;
		DeferredTask releaseJob = new ReleaseJob();

		public void updateReleaseTimeout() {
			releaseJob.cancel();
			// Each call pushes the release back, so control is kept while edits keep arriving
			// within 3 seconds of each other.
			releaseJob.schedule(3000);
		}

		private class ReleaseJob extends DeferredTask {
			@Override
			protected void run() {
				// Uses the same monitor as the synchronized methods so the map and lock fields
				// aren't changed underneath them.
				synchronized (FileEditService.this) {
					if (hostLock != null)
						editManager.releaseControl(uriToMD5(uri), hostLock.id);
					locks.remove(uri);
				}
			}
		}

	}

	@Override
	public synchronized void controlRevoked(String uriMD5, String lockID) {
		String uri = md5sToURIs.get(uriMD5);
		if (uri == null) {
			return;
		}

		FileLock lock = lockFor(uri);
		if (lock.hostLock != null && lock.hostLock.id.equals(lockID)) {
			lock.hostLock = null;
			lock.lastLockRequest = -1;
		}
	}

	@Override
	public synchronized void ensureHostHasControl(String uri) {
		FileLock lock = lockFor(uri);
		if (lock.hostLock == null && editManager != null) {
			// Throttles requests to one per 2.5 seconds, e.g. a request at 10000 ms blocks retries
			// until after 12500 ms while no lock has arrived.
			if (System.currentTimeMillis() > lock.lastLockRequest + 2500l) {
				lock.lastLockRequest = System.currentTimeMillis();
				editManager.forceControlForHost(uriToMD5(uri)).thenAccept(newLock -> lock.hostLock = newLock);
			}
		}
		// Runs even when no request is sent, so an idle lock entry still gets removed after the
		// timeout.
		lock.updateReleaseTimeout();
	}

	private FileLock lockFor(String uri) {
		FileLock lock = locks.get(uri);
		if (lock == null) {
			lock = new FileLock();
			lock.uri = uri;
			locks.put(uri, lock);
		}
		return lock;
	}

	public static String uriToMD5(String uri) {
		String md5 = uriToMD5s.get(uri);
		if (md5 != null)
			return md5;
		try {
			Hasher hasher = Hashing.md5().newHasher();
			HashCode hash = hasher.putString(uri, StandardCharsets.UTF_8).hash();
			md5 = hash.toString().toUpperCase();
			uriToMD5s.put(uri, md5);
			md5sToURIs.put(md5, uri);
			return md5;
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

}
