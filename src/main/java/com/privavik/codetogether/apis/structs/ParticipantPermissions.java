/*
 * Default permission set that implements IParticipantPermissions by returning public fields which
 * start as true, so a fresh instance grants write, drive and run.
 */
package com.privavik.codetogether.apis.structs;

public class ParticipantPermissions implements IParticipantPermissions {

	public boolean canWrite = true;

	public boolean canDrive = true;

	public boolean canRun = true;

	@Override
	public boolean canWrite() {
		return this.canWrite;	
	}

	@Override
	public boolean canDrive() {
		return this.canDrive;
	}

	@Override
	public boolean canRun() {
		return this.canRun;
	}

}
