/*
 * Static helpers shared across the plugin. They route log messages to the IntelliJ logger by
 * severity and read trace flags from system properties, falling back to environment variables.
 * They also work out the plugin version once and cache it, create a persistent client id, keep a
 * comma-separated list of remembered device fingerprints in settings, hash stickiness headers and
 * resolve the user home. The version and the client id are cached in static fields on first use,
 * so callers need no set-up order. The remembered-device list is read and written only through
 * SettingsService.
 */
package com.privavik.codetogether;

import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.Severity;
import com.google.common.io.BaseEncoding;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.SystemInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class CodeTogetherCore {

    public static final String HEADER_STICKINESS = "ctstickiness";
	private static final String PREF_REMEMBERED_DEVICES = "remembered.devices";
	public static final String PLUGIN_ID = "com.privavik.codetogether";
	public static final String ON_PREMISE_PLUGIN_ID = "com.privavik.codetogether.onpremises";

    private static final Logger log = Logger.getInstance("CodeTogether");
	/**
	 * The system property wins; getProperty returns the environment variable only when the
	 * property is unset. Only the exact text "true" turns tracing on, so "TRUE" or "1" leave it
	 * off.
	 */
	private static final boolean DEBUG_TRACE = "true".equals(System.getProperty("codetogether.trace", System.getenv("codetogether.trace")));
	/**
	 * Unlike DEBUG_TRACE, this flag and the wire flag below are public and not final, so other
	 * code can switch them at run time.
	 */
	public static boolean DEBUG_TRACE_FWD = "true".equals(System.getProperty("codetogether.trace.fwd", System.getenv("codetogether.trace.fwd")));
	public static boolean DEBUG_TRACE_FWD_WIRE = "true".equals(System.getProperty("codetogether.trace.fwd.wire", System.getenv("codetogether.trace.fwd.wire")));
	/**
	 * When this holds non-blank text, calculateVersion returns it unchanged and never looks at
	 * plugin descriptors.
	 */
	private static final String DEBUG_VERSION = System.getProperty("codetogether.debug.version", System.getenv("codetogether.debug.version"));

	
	////////////
	/// LOGGING 
	////////////
	
    public static void log(String msg) {
        log.info(msg);
    }
    
    /**
     * Any severity outside INFO, WARNING and ERROR reaches the default branch and the message is
     * dropped. A null severity throws NullPointerException at the switch.
     */
    public static void log(String msg, Severity severity) {
        switch (severity) {
            case INFO:
                log.info(msg);
                break;
            case WARNING:
                log.warn(msg);
                break;
            case ERROR:
                log.error(msg);
                break;
            default:
                break;
        }
    }
    
    public static void log(String msg, Severity severity, Throwable e) {
        switch (severity) {
            case INFO:
                log.info(msg, e);
                break;
            case WARNING:
                log.warn(msg, e);
                break;
            case ERROR:
                log.error(msg, e);
                break;
            default:
                break;
        }
    }
    
    /**
     * With no severity given, a message with a throwable is always logged at warn level.
     */
    public static void log(String msg, Throwable e) {
        log.warn(msg, e);
    }

    public static void debug(String msg) {
        log.debug(msg);
    }

    public static boolean isNetworkTracingToConsole() {
        return DEBUG_TRACE;
    }

    public static void log(Throwable e) {
        log.warn("A low-level error has occurred in CodeTogether", e);
    }
    
    
    
	/////////////////////        
	/// VERSION MANAGEMENT
	/////////////////////
	
	private static String version;

	
	/**
	 * Lazy and unsynchronized, so concurrent first calls may each run calculateVersion, and the
	 * last write wins.
	 */
	public static String getVersion() {
		if (version == null) {
			version = calculateVersion();
		}
		return version;
	}

	/**
	 * Candidates are tried in order: debug override, on-premise plugin, standard plugin, then the
	 * fixed "1.1.0". For example, with only the standard plugin installed at "2.3.1-b45", the
	 * override is blank, the on-premise lookup gives null, and "2.3.1" is returned.
	 */
	private static String calculateVersion() {
		if (DEBUG_VERSION != null && DEBUG_VERSION.trim().length() > 0)
			return DEBUG_VERSION;
		
		PluginId id = PluginId.getId(ON_PREMISE_PLUGIN_ID);
        String version = getVersion(id);
        if (version != null) {
        	return version;
        }
        id = PluginId.getId(PLUGIN_ID);
        version = getVersion(id);
        if (version != null) {
        	return version;
        }
        return "1.1.0";
    }
	/**
	 * Matches by id string and prefers the on-premise plugin. Returns null when neither plugin is
	 * installed, and unlike getVersion it does not check whether the plugin is enabled.
	 */
	public static IdeaPluginDescriptor getPlugin() {
		IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
		Optional<IdeaPluginDescriptor> plugin = Arrays.stream(plugins).filter(p -> p.getPluginId().getIdString().equals(ON_PREMISE_PLUGIN_ID)).findAny();
		if (!plugin.isPresent()) {
			plugin = Arrays.stream(plugins).filter(p -> p.getPluginId().getIdString().equals(PLUGIN_ID)).findAny();
		}
		return plugin.orElse(null);
	}
	
    /**
     * Returns the plugin version cut at the first hyphen, so "2.3.1-b45" gives "2.3.1". A version
     * with no hyphen is returned whole. Returns null when the plugin is absent, so calculateVersion
     * moves on to the next candidate.
     */
    @Nullable
	private static String getVersion(PluginId id) {

    	IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
        Optional<IdeaPluginDescriptor> plugin = Arrays.stream(plugins).filter(p -> p.getPluginId().equals(id)).findAny();
        if (plugin.isPresent()) {
        	String version = plugin.get().getVersion();
        	if (version.contains("-"))
        		return version.substring(0, version.indexOf("-"));
        	return version;
        }
		return null;
	}

    private static String clientID;

    /**
     * Synchronized so that concurrent first calls generate and store only one id per process. A
     * stored "clientid" preference is reused across restarts.
     */
    public static synchronized String getClientID() {
        if (clientID != null) {
            return clientID;
        }
        clientID = SettingsService.getInstance().getPreference("clientid", null);
        if (clientID == null) {
            // If nextString yields 12 characters, such as "abcdefghijkl", the replace puts a colon
            // after every pair, giving "ab:cd:ef:gh:ij:kl:" (18 characters). substring(0, 17) then
            // drops the trailing colon, leaving "ab:cd:ef:gh:ij:kl".
            clientID = new RandomString(12).nextString().replaceAll("..", "$0:").substring(0, 17);
            SettingsService.getInstance().storePrefToFile("clientid", clientID);
        }
        return clientID;
    }

    /**
     * True only when the terminal plugin is both installed and enabled. An installed but disabled
     * terminal gives false.
     */
    public static boolean isTerminalAvailable(){
        final List<IdeaPluginDescriptor> plugins =
                Arrays.asList(PluginManagerCore.getPlugins());

        return plugins.stream()
                .anyMatch(
                        p ->
                                "org.jetbrains.plugins.terminal".equals(p.getPluginId().getIdString()) &&
                                        p.isEnabled());
    }

	/**
	 * Compares the exact fingerprint string with each comma-separated entry of the stored
	 * preference.
	 */
	public static boolean isRememberedDevice(String clientFingerprint) {
		String val = SettingsService.getInstance().getPreference(PREF_REMEMBERED_DEVICES, "");
		List<String> remembered = Arrays.asList(val.split(","));
		return remembered.contains(clientFingerprint);
	}
	
	/**
	 * This is an unsynchronized read-modify-write of the stored list, so two concurrent calls can
	 * each write back a list missing the other's entry. A fingerprint that is already present
	 * causes no write.
	 */
	public static void rememberDevice(String clientFingerprint) {
		List<String> remembered = new ArrayList<>();
		String wasRemembered = SettingsService.getInstance().getPreference(PREF_REMEMBERED_DEVICES, "");
		// An empty preference is skipped so that splitting it does not add an empty entry to the
		// list.
		if (wasRemembered != null && wasRemembered.length() > 0)
			remembered.addAll(Arrays.asList(wasRemembered.split(",")));
		if (!remembered.contains(clientFingerprint)) {
			remembered.add(clientFingerprint);
			String val = String.join(",", remembered);
			SettingsService.getInstance().storePrefToFile(PREF_REMEMBERED_DEVICES, val);
		}
	}
	
	/**
	 * Stores an empty string instead of removing the key. rememberDevice treats an empty value as
	 * an empty list.
	 */
	public static void forgetRememberedDevices() {
		SettingsService.getInstance().storePrefToFile(PREF_REMEMBERED_DEVICES, "");
	}	
	
	
	//////////////////////
	// CONNECTION LOGGING
	//////////////////////

	public static final String CATEGORY_CODETOGETHER_CONNECTION = "codetogether.connection";

	public static Logger getConnectionLogger() {
		return Logger.getInstance(CATEGORY_CODETOGETHER_CONNECTION);
	}

    /**
     * Hashes uid plus a fixed suffix with MD5, which gives 16 bytes, and encodes them as 32
     * upper-case hex characters. The same uid therefore always yields the same header. getBytes
     * uses the platform default charset, so a non-ASCII uid can hash differently on different
     * platforms.
     */
    public static String prepareStickinessHeader(String uid) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((uid+"stickinessSalt").getBytes());
            byte[] digest = md.digest();
            return BaseEncoding.base16().upperCase().encode(digest);
        } catch (Exception e) {
            Exceptions.sneakyThrow(e);
            throw new RuntimeException(e); // make compiler happy
        }
    }

	/**
	 * Outside Windows, user.home is returned as is. On Windows, USERPROFILE replaces it only when
	 * it is set, names an existing path, and differs from user.home.
	 */
	@SuppressWarnings("deprecation")
	public static final File getUserHome() {
		File userHome = new File(System.getProperty("user.home"));
		if (SystemInfo.isWindows) {
			// USERPROFILE may point to a different existing home than user.home; prefer it then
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
