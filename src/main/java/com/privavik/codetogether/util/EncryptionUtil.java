package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM helpers for end-to-end encrypted sessions, plus PEM encoding of RSA keys.
 * <p>
 * Text form (messages, paths, AV payloads): {@code base64(iv) + "|" + base64(ciphertext‖tag)},
 * optionally gzip-compressed before encryption. Byte form (port forwarding, uploads):
 * {@code iv‖ciphertext‖tag} in one array. Both use a random 12-byte IV and a 128-bit tag.
 * <p>
 * Every method locks on the given cipher while using it, so one cipher can be shared between
 * threads. Security failures (a wrong key, a tampered message) are rethrown unchecked as they are.
 */
public class EncryptionUtil {

	/**
	 * Where AES/GCM comes from in this JVM.
	 */
	public enum EncryptionAvailability {
		/** The JVM's own providers. */
		JRE,
		/** Only through BouncyCastle (registered, or the one the IDE ships). */
		BOUNCYCASTLE,
		/** Not at all: end-to-end encryption cannot work. */
		NONE
	}

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final String BOUNCYCASTLE_PROVIDER = "BC";
	private static final String BOUNCYCASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	private static final SecureRandom random = new SecureRandom();

	private static volatile EncryptionAvailability availability;
	private static volatile Provider bouncyCastle;

	private EncryptionUtil() {
	}

	/**
	 * Encrypts the UTF-8 text, gzipped first if compress is set, to the text form.
	 */
	public static String encrypt(String raw, boolean compress, Cipher cipher, SecretKey key) {
		try {
			byte[] data = raw.getBytes(StandardCharsets.UTF_8);
			if (compress) {
				data = gzip(data);
			}
			byte[] iv = newIV();
			byte[] encrypted;
			synchronized (cipher) {
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
				encrypted = cipher.doFinal(data);
			}
			return Base64.getEncoder().encodeToString(iv) + '|' + Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * Decrypts the text form. Uncompressed results lose trailing zero bytes (padding some
	 * clients add); compressed ones are gunzipped as they are, since zero bytes may end a gzip
	 * trailer and padding after it is ignored.
	 */
	public static String decrypt(String encrypted, boolean decompress, Cipher cipher, SecretKey key) {
		try {
			int separator = encrypted.indexOf('|');
			if (separator < 0) {
				throw new IllegalArgumentException("Not an encrypted text: no '|' separator");
			}
			byte[] iv = Base64.getDecoder().decode(encrypted.substring(0, separator));
			byte[] message = Base64.getDecoder().decode(encrypted.substring(separator + 1));
			byte[] result = decrypt(iv, message, 0, message.length, cipher, key);
			result = decompress ? gunzip(result) : trimTrailingZeros(result);
			return new String(result, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * Encrypts to the byte form {@code iv‖ciphertext‖tag}.
	 */
	public static byte[] encryptBytes(byte[] data, Cipher cipher, SecretKey key) {
		try {
			byte[] iv = newIV();
			synchronized (cipher) {
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
				byte[] result = new byte[IV_LENGTH + cipher.getOutputSize(data.length)];
				System.arraycopy(iv, 0, result, 0, IV_LENGTH);
				int written = cipher.doFinal(data, 0, data.length, result, IV_LENGTH);
				return written + IV_LENGTH == result.length ? result : Arrays.copyOf(result, IV_LENGTH + written);
			}
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * Decrypts the byte form {@code iv‖ciphertext‖tag}; the bytes come back exactly as they were
	 * encrypted.
	 */
	public static byte[] decryptBytesRaw(byte[] data, Cipher cipher, SecretKey key) {
		try {
			if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
				throw new IllegalArgumentException("Encrypted data too short: " + data.length + " bytes");
			}
			byte[] iv = Arrays.copyOf(data, IV_LENGTH);
			return decrypt(iv, data, IV_LENGTH, data.length - IV_LENGTH, cipher, key);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * Decrypts an uploaded chunk, gunzipping it if decompress is set. Accepts the byte form and,
	 * from clients that encrypt uploads like messages, the UTF-8 bytes of the text form. Nothing
	 * is trimmed: file contents must come back byte for byte.
	 */
	public static byte[] decryptBytesForUpload(byte[] data, boolean decompress, Cipher cipher, SecretKey key) {
		try {
			byte[] result;
			int separator = textFormSeparator(data);
			if (separator >= 0) {
				byte[] iv = Base64.getDecoder().decode(Arrays.copyOfRange(data, 0, separator));
				byte[] message = Base64.getDecoder().decode(Arrays.copyOfRange(data, separator + 1, data.length));
				result = decrypt(iv, message, 0, message.length, cipher, key);
			} else {
				result = decryptBytesRaw(data, cipher, key);
			}
			return decompress ? gunzip(result) : result;
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	/**
	 * A new AES/GCM/NoPadding cipher, from BouncyCastle when the JVM has none of its own.
	 *
	 * @throws IllegalStateException
	 *             when no provider offers AES/GCM
	 */
	public static Cipher getCipher(Project project) {
		EncryptionAvailability available = getEncryptionAvailability(project);
		try {
			if (available == EncryptionAvailability.BOUNCYCASTLE && bouncyCastle != null) {
				return Cipher.getInstance(TRANSFORMATION, bouncyCastle);
			}
			return Cipher.getInstance(TRANSFORMATION);
		} catch (Exception e) {
			throw new IllegalStateException("AES/GCM encryption is not available in this Java runtime", e);
		}
	}

	/**
	 * Which provider AES/GCM comes from; worked out once per JVM (the project does not change it).
	 */
	public static EncryptionAvailability getEncryptionAvailability(Project project) {
		EncryptionAvailability result = availability;
		if (result == null) {
			synchronized (EncryptionUtil.class) {
				result = availability;
				if (result == null) {
					result = detectAvailability();
					availability = result;
					CodeTogetherCore.log("AES/GCM encryption availability: " + result);
				}
			}
		}
		return result;
	}

	/**
	 * The public key as PEM: X.509 SubjectPublicKeyInfo, base64 in 64-character lines between
	 * "-----BEGIN PUBLIC KEY-----" and "-----END PUBLIC KEY-----" (no final line break).
	 */
	public static String getPublicKeyPEM(KeyPair keyPair) {
		return toPEM("PUBLIC KEY", keyPair.getPublic().getEncoded());
	}

	/**
	 * The private key as PEM: PKCS#8, base64 in 64-character lines between
	 * "-----BEGIN PRIVATE KEY-----" and "-----END PRIVATE KEY-----" (no final line break).
	 */
	public static String getPrivateKeyPEM(KeyPair keyPair) {
		return toPEM("PRIVATE KEY", keyPair.getPrivate().getEncoded());
	}

	private static String toPEM(String type, byte[] der) {
		String content = Base64.getEncoder().encodeToString(der);
		StringBuilder pem = new StringBuilder();
		pem.append("-----BEGIN ").append(type).append("-----\n");
		for (int i = 0; i < content.length(); i += 64) {
			pem.append(content, i, Math.min(content.length(), i + 64)).append('\n');
		}
		pem.append("-----END ").append(type).append("-----");
		return pem.toString();
	}

	private static EncryptionAvailability detectAvailability() {
		try {
			Cipher probe = Cipher.getInstance(TRANSFORMATION);
			if (BOUNCYCASTLE_PROVIDER.equals(probe.getProvider().getName())) {
				bouncyCastle = probe.getProvider();
				return EncryptionAvailability.BOUNCYCASTLE;
			}
			return EncryptionAvailability.JRE;
		} catch (Exception e) {
			// no registered provider: try the BouncyCastle the IDE ships, without registering it
		}
		try {
			Provider provider = Security.getProvider(BOUNCYCASTLE_PROVIDER);
			if (provider == null) {
				provider = (Provider) Class.forName(BOUNCYCASTLE_PROVIDER_CLASS).getDeclaredConstructor().newInstance();
			}
			Cipher.getInstance(TRANSFORMATION, provider);
			bouncyCastle = provider;
			return EncryptionAvailability.BOUNCYCASTLE;
		} catch (Throwable t) {
			CodeTogetherCore.log("No provider for " + TRANSFORMATION, t);
			return EncryptionAvailability.NONE;
		}
	}

	private static byte[] newIV() {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		return iv;
	}

	private static byte[] decrypt(byte[] iv, byte[] message, int offset, int length, Cipher cipher, SecretKey key)
			throws Exception {
		synchronized (cipher) {
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			return cipher.doFinal(message, offset, length);
		}
	}

	/**
	 * Index of the '|' when the bytes are the text form ({@code base64|base64}), otherwise -1.
	 * The byte form starts with a random IV, which is all but never 16 base64 characters followed
	 * by '|'.
	 */
	private static int textFormSeparator(byte[] data) {
		int separator = -1;
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			if (b == '|') {
				if (separator >= 0) {
					return -1;
				}
				separator = i;
			} else if (!((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+'
					|| b == '/' || b == '=')) {
				return -1;
			}
		}
		// a 12-byte IV is 16 base64 characters
		return separator == 16 ? separator : -1;
	}

	/**
	 * Drops trailing zero bytes; a first byte is always kept.
	 */
	private static byte[] trimTrailingZeros(byte[] data) {
		int end = data.length;
		while (end > 1 && data[end - 1] == 0) {
			end--;
		}
		return end == data.length ? data : Arrays.copyOf(data, end);
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 3));
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length * 3));
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
			gz.transferTo(out);
		}
		return out.toByteArray();
	}
}
