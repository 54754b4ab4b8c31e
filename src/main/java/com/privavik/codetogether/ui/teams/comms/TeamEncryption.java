package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.services.TeamKeyManager;
import com.privavik.codetogether.util.EncryptionUtil;
import com.privavik.codetogether.util.Exceptions;
import com.intellij.openapi.project.Project;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with a team's shared secret ({@code keyManager.getTeamPassword(team)}):
 * an AES-256 key derived with PBKDF2WithHmacSHA1 (2048 iterations, the parameters the end-to-end
 * probe in IDEClientService checks), text encrypted by {@link EncryptionUtil} (AES-GCM).
 * <p>
 * Form: {@code "team:" + base64(salt) + ":" + base64(iv) + "|" + base64(ciphertext)}. Each
 * instance encrypts with one random salt; keys for the salts other members use are derived once
 * and kept.
 * <p>
 * Every incoming team message goes through this decryptor, whichever key the sender used, so
 * {@link #decrypt(String)} also opens {@link ClientEncryptor} payloads made for this client, with
 * this system's private key.
 */
public class TeamEncryption implements IEncryptor, IDecryptor {

	static final String MARKER = "team:";

	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
	/**
	 * Members derive matching keys only with equal values here. Changing any of them stops
	 * messages from members on the old values from opening.
	 */
	private static final int ITERATIONS = 2048;
	private static final int KEY_BITS = 256;
	private static final int SALT_LENGTH = 16;
	/**
	 * In access order, the least recently used salt's key is dropped beyond 64 entries and derived
	 * again if that salt returns.
	 */
	private static final int MAX_CACHED_KEYS = 64;

	private static final SecureRandom random = new SecureRandom();

	private final TeamKeyManager keyManager;
	private final TeamID team;
	private final Cipher cipher;
	private final String salt;
	private final Map<String, SecretKey> keysBySalt = new LinkedHashMap<String, SecretKey>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SecretKey> eldest) {
			return size() > MAX_CACHED_KEYS;
		}
	};
	private String privateKeyPEM;
	private PrivateKey privateKey;

	public TeamEncryption(TeamKeyManager keyManager, TeamID team, Project project) {
		this.keyManager = keyManager;
		this.team = new TeamID(team.teamId);
		this.cipher = EncryptionUtil.getCipher(project);
		byte[] saltBytes = new byte[SALT_LENGTH];
		random.nextBytes(saltBytes);
		// 16 random bytes give 24 base64 characters. They travel in every payload so receivers
		// derive the same key.
		this.salt = Base64.getEncoder().encodeToString(saltBytes);
	}

	@Override
	public String encrypt(String data) {
		if (data == null) {
			return null;
		}
		// The salt goes out as base64 text, which has no ':', so the receiver's first ':' after
		// the marker ends it.
		return MARKER + salt + ':' + EncryptionUtil.encrypt(data, false, cipher, keyFor(salt));
	}

	/**
	 * @throws IllegalArgumentException
	 *             for data in neither form; a wrong key or tampered data fails as the cipher
	 *             reports it
	 */
	@Override
	public String decrypt(String data) {
		if (data == null) {
			return null;
		}
		// Client payloads are checked first so they are opened rather than rejected as an unknown
		// form.
		if (ClientEncryptor.isClientPayload(data)) {
			return ClientEncryptor.decrypt(data, getMyPrivateKey(), cipher);
		}
		if (!data.startsWith(MARKER)) {
			throw new IllegalArgumentException("Unknown encrypted payload for team " + team.teamId);
		}
		// The search starts after the marker because the marker itself ends in ':'.
		int separator = data.indexOf(':', MARKER.length());
		if (separator < 0) {
			throw new IllegalArgumentException("Team payload without a salt");
		}
		String payloadSalt = data.substring(MARKER.length(), separator);
		return EncryptionUtil.decrypt(data.substring(separator + 1), false, cipher, keyFor(payloadSalt));
	}

	private SecretKey keyFor(String saltText) {
		// Even get() changes an access-ordered map, so reads hold the lock too. Concurrent calls
		// for a new salt wait instead of deriving it twice.
		synchronized (keysBySalt) {
			SecretKey key = keysBySalt.get(saltText);
			if (key == null) {
				// The password is read only on derivation, so a cached key keeps the password it
				// was derived from.
				key = deriveKey(keyManager.getTeamPassword(team), Base64.getDecoder().decode(saltText));
				keysBySalt.put(saltText, key);
			}
			return key;
		}
	}

	private static SecretKey deriveKey(String password, byte[] salt) {
		if (password == null) {
			throw new IllegalStateException("Team password must be set first");
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
			try {
				byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
				return new SecretKeySpec(key, "AES");
			} finally {
				// This clears the spec's copy of the password whether or not derivation succeeds.
				spec.clearPassword();
			}
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * The parsed private key, parsed again only when the stored PEM changes.
	 */
	private synchronized PrivateKey getMyPrivateKey() {
		String pem = keyManager.getMyPrivateKey();
		if (pem == null) {
			throw new IllegalStateException("This system has no private key");
		}
		// Comparing the PEM text picks up a key replaced in the key manager.
		if (privateKey == null || !pem.equals(privateKeyPEM)) {
			privateKey = ClientEncryptor.parsePrivateKey(pem);
			privateKeyPEM = pem;
		}
		return privateKey;
	}
}
