package com.privavik.codetogether.apis.structs;

/**
 * file edit lock with a particular id
 */
public class FileEditLock {
	/**
	 * edit lock id
	 */
	public String id;
	
	/**
	 * locked file
	 */
	public String uri;
	
	/**
	 * participant controlling the lock
	 */
	public String controlledByParticipant;
	
	/**
	 * when this edit lock was created
	 */
	public long sinceWhen;
}
