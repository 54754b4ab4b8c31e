/*
 * Keeps preferences as a Properties set cached from the .ctsystem file in the user's home folder,
 * loaded lazily on the first read or write. getPreference answers from the cache, with a default
 * for absent or blank values. storePrefToFile updates the cache, rewrites the whole file and then
 * tells each registered ISettingsListener which key changed. One instance is created eagerly and
 * shared through getInstance.
 */
package com.privavik.codetogether.ui.settings;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.util.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class SettingsService {

	private static SettingsService instance = new SettingsService();
	File ctSystemIdFile;
	private Properties preferences;
	private List<ISettingsListener> listeners = Collections.synchronizedList(new ArrayList<>());

	private SettingsService() {
		// The file location is fixed at construction from getUserHome, so it does not change for
		// the life of the instance.
		ctSystemIdFile = new File(getUserHome(), ".ctsystem");
	}

	public static SettingsService getInstance() {
		return instance;
	}

	public void storePrefToFile(String pref, String value) {
		// Loading before the first write keeps existing keys in the file instead of leaving only
		// this one.
		if (preferences == null) {
			preferences = loadAllProperties();
		}
		try {
			if (!ctSystemIdFile.exists()) {
				ctSystemIdFile.createNewFile();
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(ctSystemIdFile);
				// A null value removes the key, and getPreference then reports that key's default.
				if (value == null) {
					preferences.remove(pref);
				} else {
					preferences.setProperty(pref, value);
				}
				preferences.store(out, "CodeTogether");
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			} finally {
				if (out != null)
					out.close();
			}
			// Listeners run after the write attempt, even when the write failed and was logged. An
			// exception from one listener is logged by the outer catch and skips the rest.
			for (ISettingsListener next : listeners) {
				next.settingChanged(pref);
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	private Properties loadAllProperties() {
		// A missing or unreadable file yields an empty set, so every lookup returns its default.
		if (!ctSystemIdFile.exists()) {
			return new Properties();
		}
		try {
			InputStream in = new FileInputStream(ctSystemIdFile);
			try {
				Properties props = new Properties();
				props.load(in);
				return props;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			return new Properties();
		}
	}

	public String getPreference(String pref, String defaultValue) {
		if (preferences == null) {
			preferences = loadAllProperties();
		}
		// Whitespace-only values count as unset, so a stored "  " returns defaultValue.
		if (preferences.containsKey(pref) && !preferences.getProperty(pref).trim().isEmpty()) {
			return preferences.getProperty(pref);
		}
		return defaultValue;
	}

	public void addSettingsListener(ISettingsListener listener) {
		listeners.add(listener);
	}

	public void removeSettingsListener(ISettingsListener listener) {
		listeners.remove(listener);
	}

	static final File getUserHome() {
		File userHome = new File(System.getProperty("user.home"));
		// On Windows, an existing USERPROFILE folder that differs from user.home is used instead.
		if (SystemInfo.isWindows) {
			String alternateHomePath = System.getenv("USERPROFILE");
			if (alternateHomePath != null) {
				File alternateHome = new File(alternateHomePath);
				if (alternateHome.exists() && !userHome.equals(alternateHome)) {
					userHome = alternateHome;
				}
			}
		}
		return userHome;
	}

}
