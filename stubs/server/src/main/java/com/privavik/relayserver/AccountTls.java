// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the HTTPS listener of the account stand-in, with a self-signed certificate made by the JDK's keytool.
package com.privavik.relayserver;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

final class AccountTls {
	private static final String PASSWORD = "stand-in";

	private AccountTls() {
	}

	/** A secure listener on that 127.0.0.1 port (0: a free one), or null when keytool is not there. */
	static NetworkListener listener(int port) {
		try {
			File store = File.createTempFile("account-stand-in", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "account", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
					"CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD,
					"-keypass", PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.start();
			if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
				return null;
			}
			SSLContextConfigurator context = new SSLContextConfigurator();
			context.setKeyStoreFile(store.getPath());
			context.setKeyStorePass(PASSWORD);
			context.setKeyStoreType("PKCS12");
			NetworkListener listener = new NetworkListener("account-stand-in", "127.0.0.1", port);
			listener.setSecure(true);
			listener.setSSLEngineConfig(new SSLEngineConfigurator(context.createSSLContext(true), false, false, false));
			return listener;
		} catch (Exception e) {
			Logger.getLogger(AccountTls.class.getName()).log(Level.WARNING, "no HTTPS for the account stand-in", e);
			return null;
		}
	}
}
