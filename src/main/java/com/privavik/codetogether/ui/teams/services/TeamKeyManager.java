/*
 * Keeps this machine's RSA key pair, the public keys of other clients, and cached encryptors, all
 * backed by the ITeamSettings store. The constructor loads the key pair from that store, or
 * generates and saves one if it is missing. Other clients' public keys are stored under
 * "clientKey." plus their system id. Client and team encryptors are built on first request and
 * then cached by system id or team id; building one fails until that client's key or that team's
 * password is available. Subclasses decide which teams exist and supply their passwords and names.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.comms.ClientEncryptor;
import com.privavik.codetogether.ui.teams.comms.IDecryptor;
import com.privavik.codetogether.ui.teams.comms.IEncryptor;
import com.privavik.codetogether.ui.teams.comms.TeamEncryption;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.util.EncryptionUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class TeamKeyManager {
	/**
	 * Setting names under which this machine's key pair and system id are kept in the settings
	 * store.
	 */
	private static final String MY_PRIVATE_KEY = "myPrivateKey";
	private static final String MY_PUBLIC_KEY = "myPublicKey";
	private static final String MY_SYSTEM_ID_KEY = "systemId";
	/**
	 * Prefixed to a client's systemId to form the setting name of that client's public key.
	 */
	private static final String PREFIX_CLIENT_KEY = "clientKey.";

	private final TeamContainer teamContainer;
	protected ITeamSettings settings;

	protected TeamKeyManager(TeamContainer teamContainer) {
		this.teamContainer = teamContainer;
		// Must be assigned before initMyKeysIfNeeded runs, because that method reads and writes
		// this store.
		this.settings = TeamSettings.getInstance();
		initMyKeysIfNeeded();
	}

	/**
	 * Checked before a team encryptor is built; if it returns false, getTeamEncryptor and
	 * getTeamDecryptor throw IllegalStateException.
	 */
	public abstract boolean hasTeamPassword(TeamID teamID);

	public abstract Set<String> getTeamIDs();

	public abstract String getTeamPassword(TeamID teamID);
	
	public abstract String getTeamName(TeamID teamID);

	private String myPublicKey;
	private String myPrivateKey;
	private String mySystemId;
	/**
	 * Cached encryptors, keyed by client systemId and by team teamId.
	 */
	protected Map<String, IEncryptor> clientEncryptors = new HashMap<>();
	protected Map<String, TeamEncryption> teamEncryption = new HashMap<>();

	public String getMyPublicKey() {
		// Runs the key check again, so a load that failed earlier is retried here.
		initMyKeysIfNeeded();
		return myPublicKey;
	}

	public String getMyPrivateKey() {
		initMyKeysIfNeeded();
		return myPrivateKey;
	}

	public synchronized boolean hasPublicKeyFor(TeamClient client) {
		if (getMySystemId().equals(client.systemId)) {
			return true;
		}
		String key = PREFIX_CLIENT_KEY + client.systemId;
		// A client counts as known when any value is stored under its prefixed setting name.
		return settings.getSetting(key, null) != null;
	}

	public synchronized String getPublicKeyFor(TeamClient client) {
		if (getMySystemId().equals(client.systemId)) {
			return myPublicKey;
		}
		String key = PREFIX_CLIENT_KEY + client.systemId;
		return settings.getSetting(key, null);
	}

	private String getMySystemId() {
		if (mySystemId == null) {
			// Read from settings only once it is needed; a null result is not cached, so later
			// calls read the setting again.
			mySystemId = settings.getSetting(MY_SYSTEM_ID_KEY, null);
		}
		return mySystemId;
	}

	public synchronized void setPublicKeyFor(TeamClient client, String publicKey) {
		String key = PREFIX_CLIENT_KEY + client.systemId;
		settings.setSetting(key, publicKey);
		// Drops the cached encryptor so that the next getClientEncryptor call builds a new one
		// from this key.
		clientEncryptors.remove(client.systemId);
	}

	public synchronized IDecryptor getTeamDecryptor(TeamID team) {
		// One TeamEncryption instance per team serves as both the decryptor and the encryptor.
		return getTeamEncryption(team);
	}

	public synchronized IEncryptor getTeamEncryptor(TeamID team) {
		return getTeamEncryption(team);
	}

	public synchronized IEncryptor getClientEncryptor(TeamClient client) {
		IEncryptor enc = clientEncryptors.get(client.systemId);
		if (enc == null) {
			if (!hasPublicKeyFor(client)) {
				throw new IllegalStateException("Client public key must be set first");
			}
			enc = new ClientEncryptor(this, client, teamContainer.getProject());
			clientEncryptors.put(client.systemId, enc);
		}
		return enc;
	}

	/**
	 * Not synchronized itself; it is reached only through the synchronized team getters.
	 */
	private TeamEncryption getTeamEncryption(TeamID team) {
		TeamEncryption enc = teamEncryption.get(team.teamId);
		if (enc == null) {
			if (!hasTeamPassword(team)) {
				throw new IllegalStateException("Team password must be set first");
			}
			enc = new TeamEncryption(this, team, teamContainer.getProject());
			teamEncryption.put(team.teamId, enc);
		}
		return enc;
	}

	protected void initMyKeysIfNeeded() {
		if (myPublicKey == null || myPrivateKey == null) {
			try {
				myPublicKey = settings.getSetting(MY_PUBLIC_KEY, null);
				myPrivateKey = settings.getSetting(MY_PRIVATE_KEY, null);
				// If either half is missing from the store, a new 2048-bit pair is generated and
				// both halves are saved, replacing any half that was stored.
				if (myPublicKey == null || myPrivateKey == null) {
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
					kpg.initialize(2048);
					KeyPair kp = kpg.generateKeyPair();
					myPublicKey = EncryptionUtil.getPublicKeyPEM(kp);
					myPrivateKey = EncryptionUtil.getPrivateKeyPEM(kp);
					settings.setSetting(MY_PUBLIC_KEY, myPublicKey);
					settings.setSetting(MY_PRIVATE_KEY, myPrivateKey);
				}
			} catch (Exception e) {
				// The error is only logged, so the keys can stay null; the public getters retry on
				// their next call.
				CodeTogetherCore.log(e);
			}
		}
	}

}
