package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.ParticipantPermissions;
import com.privavik.codetogether.idetoide.services.abap.AbapActivationTracker;
import com.privavik.codetogether.idetoide.ui.ClJoining;

import java.util.concurrent.CompletableFuture;

/**
 * A participant's connection to the backend, giving access to services, encryption, permissions
 * and session details.
 */
public interface IClBackendConnection {
	
	<E> CompletableFuture<E> getService(Class<E> serviceClass);

	boolean isEndToEnd();

	boolean isSaaS();

	String getPassword();

	String getSessionTeamKey();

	/**
	 * With compress set, the data is gzipped before encryption; decompress gunzips it after decryption.
	 */
	String encrypt(String message, boolean compress);

	String decrypt(String message, boolean decompress);

	byte[] decrypt(byte[] message, boolean decompress);

	/**
	 * Raw variants work on bytes and take no compression flag.
	 */
	byte[] encryptRaw(byte[] message);

	byte[] decryptRaw(byte[] message);

	void connectionReady();

	long getSequenceNumber();

	void disconnect();

	boolean isOpen();

	String getWSURL();

	ParticipantPermissions getPermissions();
	
	AbapActivationTracker getActivationTracker();

	String getBaseURL();

	ClJoining getJoining();

	
}
