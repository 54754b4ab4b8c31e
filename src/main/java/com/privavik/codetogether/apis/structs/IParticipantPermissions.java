/*
 * Read-only view of three permission checks: write, drive and run.
 */
package com.privavik.codetogether.apis.structs;

public interface IParticipantPermissions {

	public boolean canWrite();
	public boolean canDrive();
	public boolean canRun();
}
