// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.persistent;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out file record ids; ids are only kept in memory for this run. */
public final class FSRecords {
	private static final AtomicInteger lastId = new AtomicInteger();

	private FSRecords() {
	}

	public static int createRecord() {
		return lastId.incrementAndGet();
	}
}
