/*
 * Lazily creates one shared manager and hands out one BrowserAVService per Project, building each
 * service on its first request and keeping it in a map so later calls for that Project get the
 * same instance.
 */
package com.privavik.codetogether.av;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class BrowserAVServiceManager {

	private static BrowserAVServiceManager instance;

	public static BrowserAVServiceManager getInstance() {
		if (instance == null) {
			instance = new BrowserAVServiceManager();
		}
		return instance;
	}

	private final Map<Project, BrowserAVService> browserAVServices = new HashMap<>();

	public BrowserAVService getService(Project ws) {
		BrowserAVService ret = browserAVServices.get(ws);
		if (ret == null) {
			ret = new BrowserAVService();
			browserAVServices.put(ws, ret);
		}
		return ret;
	}

}
