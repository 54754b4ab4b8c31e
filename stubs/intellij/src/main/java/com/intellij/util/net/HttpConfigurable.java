// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The host's HTTP proxy settings, in memory. They start empty (no proxy); the selector answers
 * from them only: the configured HTTP proxy when USE_HTTP_PROXY is set, otherwise a direct
 * connection.
 */
public class HttpConfigurable {
	private static final HttpConfigurable INSTANCE = new HttpConfigurable();

	public volatile boolean USE_HTTP_PROXY;
	public volatile String PROXY_HOST;
	public volatile int PROXY_PORT = 80;
	private volatile String proxyLogin;
	private volatile String proxyPassword;

	public static HttpConfigurable getInstance() {
		return INSTANCE;
	}

	public String getProxyLogin() {
		return proxyLogin;
	}

	public void setProxyLogin(String login) {
		this.proxyLogin = login;
	}

	public String getPlainProxyPassword() {
		return proxyPassword;
	}

	public void setPlainProxyPassword(String password) {
		this.proxyPassword = password;
	}

	public ProxySelector getOnlyBySettingsSelector() {
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = PROXY_HOST;
				if (USE_HTTP_PROXY && host != null && !host.isEmpty()) {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, PROXY_PORT)));
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		};
	}
}
