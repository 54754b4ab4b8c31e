/*
 * Contract for one open backend session. It hands out service implementations by interface
 * asynchronously and exposes session keys and passwords. It encrypts and decrypts strings, with
 * optional compression, as well as byte arrays, and it reports the sequence number, session and
 * participant permissions, reconnect and time-limit flags, the join cursor mode and the base and
 * WebSocket URLs.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.apis.structs.ParticipantPermissions;
import com.privavik.codetogether.ui.SessionPermissions;

import java.util.concurrent.CompletableFuture;

public interface IBackendConnection {
	<E> CompletableFuture<E> getService(Class<E> InterfaceFor);
	boolean isEndToEnd();
	String getSessionTeamKey();
	String getAuthorizePassword();
	String getSessionPassword();
	String encrypt(String plaintext, boolean compress);
	String decrypt(String encrypted, boolean decompress);
	String decryptAuthorize(String b64Text, boolean decompress);
	byte[] decrypt(byte[] data, boolean decompress);
	void connectionReady();
	long getSequenceNumber();
	SessionPermissions getPermissions();

	void enableReconnect();
	boolean allowReconnect();

	ParticipantPermissions getParticipantPermissions(boolean autoJoin);
	byte[] decryptRaw(byte[] data);
	byte[] encryptRaw(byte[] data);
	
	void timeLimitReached();
	boolean isTimeLimitReached();
	String getBaseURL();
	JoinCursorMode getJoinCursorMode();
	String getWSURL();

}
