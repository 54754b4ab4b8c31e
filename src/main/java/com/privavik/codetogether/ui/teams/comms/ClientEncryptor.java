package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.services.TeamKeyManager;
import com.privavik.codetogether.util.EncryptionUtil;
import com.privavik.codetogether.util.Exceptions;
import com.intellij.openapi.project.Project;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts for one peer only, with the peer's RSA public key (PEM). RSA cannot carry large
 * payloads, so each message gets a fresh AES-256 key: the key is wrapped with RSA-OAEP (SHA-256)
 * and the text is encrypted with it by {@link EncryptionUtil} (AES-GCM).
 * <p>
 * Form: {@code "client:" + base64(wrapped key) + ":" + base64(iv) + "|" + base64(ciphertext)}.
 * The marker lets the team decryptor, which sees every incoming message, tell these payloads from
 * team-key ones ({@link TeamEncryption}).
 */
public class ClientEncryptor implements IEncryptor {

	static final String MARKER = "client:";

	/**
	 * The OAEP parameters are given explicitly on both sides by oaepParameters(), so a provider's
	 * defaults for this transformation never decide them.
	 */
	private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPPadding";
	private static final int AES_KEY_BITS = 256;

	private final Cipher cipher;
	private final PublicKey publicKey;

	public ClientEncryptor(TeamKeyManager keyManager, TeamClient client, Project project) {
		String pem = keyManager.getPublicKeyFor(client);
		// A missing key fails when the encryptor is built, not at the first message.
		if (pem == null) {
			throw new IllegalStateException("No public key known for client " + client.systemId);
		}
		this.publicKey = parsePublicKey(pem);
		this.cipher = EncryptionUtil.getCipher(project);
	}

	@Override
	public String encrypt(String data) {
		if (data == null) {
			return null;
		}
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(AES_KEY_BITS);
			// Each message gets a fresh key, so a wrapped key opens only its own message.
			SecretKey key = generator.generateKey();

			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameters());
			// A 256-bit key is 32 bytes. With SHA-256 OAEP, a 2048-bit RSA key carries at most 256
			// - 2*32 - 2 = 190 bytes.
			byte[] wrapped = rsa.doFinal(key.getEncoded());

			// Base64 has no ':', so the first ':' after the marker is always the end of the
			// wrapped key.
			return MARKER + Base64.getEncoder().encodeToString(wrapped) + ':'
					+ EncryptionUtil.encrypt(data, false, cipher, key);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * Whether the payload is in the form this class produces.
	 */
	static boolean isClientPayload(String data) {
		return data != null && data.startsWith(MARKER);
	}

	/**
	 * Decrypts a payload made by {@link #encrypt(String)} for the owner of the private key.
	 *
	 * @throws IllegalArgumentException
	 *             when the payload is not in this form; security failures (another client's
	 *             payload, a tampered one) are rethrown as they are
	 */
	static String decrypt(String data, PrivateKey privateKey, Cipher cipher) {
		if (!isClientPayload(data)) {
			throw new IllegalArgumentException("Not a client payload");
		}
		// The search starts after the marker because the marker itself ends in ':'.
		int separator = data.indexOf(':', MARKER.length());
		if (separator < 0) {
			throw new IllegalArgumentException("Client payload without a wrapped key");
		}
		try {
			byte[] wrapped = Base64.getDecoder().decode(data.substring(MARKER.length(), separator));
			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.DECRYPT_MODE, privateKey, oaepParameters());
			// A payload wrapped for another client's key, or an altered wrapped key, fails here in
			// OAEP unpadding, before AES-GCM runs.
			SecretKey key = new SecretKeySpec(rsa.doFinal(wrapped), "AES");
			return EncryptionUtil.decrypt(data.substring(separator + 1), false, cipher, key);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	static PublicKey parsePublicKey(String pem) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromPEM(pem)));
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	static PrivateKey parsePrivateKey(String pem) {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromPEM(pem)));
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * The DER bytes of a PEM text: the armour lines are dropped, line breaks ignored.
	 */
	private static byte[] fromPEM(String pem) {
		StringBuilder content = new StringBuilder();
		// Breaks may be \n, \r\n or a lone \r, so PEM text from any platform parses.
		for (String line : pem.split("\\r?\\n|\\r")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("-----")) {
				content.append(line);
			}
		}
		return Base64.getDecoder().decode(content.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static OAEPParameterSpec oaepParameters() {
		return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
	}
}
