package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

/**
 * Version checks against the running host. Each check names a version twice: as a build number
 * (branch.build.fix, e.g. 192.5728.98) and as a release (year.release.patch, e.g. 2019.2.0). The
 * host's build number decides; the release is compared only when the host gives no usable build
 * number. A host whose version cannot be read at all counts as current.
 */
public final class IntelliJVersion {

	/**
	 * Platform prefixes and product codes of the thin clients that only display a remote IDE.
	 */
	private static final String[] CLIENT_PREFIXES = { "JetBrainsClient", "Gateway" };
	private static final String[] CLIENT_PRODUCT_CODES = { "JBC", "GW" };

	private static volatile int[] hostBuild;
	private static volatile int[] hostRelease;
	private static volatile boolean read;

	private IntelliJVersion() {
	}

	/**
	 * @return true if the host is the given version or newer
	 */
	public static boolean isOrGreaterThan(int branch, int build, int fix, int year, int release, int patch) {
		readHostVersion();
		// The build number wins. Example: host 192.5728.98 asked about 192.5728.0 gives true.
		if (hostBuild != null) {
			return compare(hostBuild, new int[] { branch, build, fix }) >= 0;
		}
		if (hostRelease != null) {
			return compare(hostRelease, new int[] { year, release, patch }) >= 0;
		}
		// An unreadable version counts as current, so version-gated code takes the newest path.
		return true;
	}

	/**
	 * @return true if the host is older than the given version
	 */
	public static boolean lessThan(int branch, int build, int fix, int year, int release, int patch) {
		// This is the exact negation, so with no readable version it is always false.
		return !isOrGreaterThan(branch, build, fix, year, release, patch);
	}

	/**
	 * @return true if the host is the JetBrains thin client (or Gateway), which shows an IDE that
	 *         runs elsewhere
	 */
	public static boolean isJetbrainsClient() {
		// The property needs no application. It may be null, which equalsIgnoreCase rejects.
		String prefix = System.getProperty("idea.platform.prefix");
		for (String next : CLIENT_PREFIXES) {
			if (next.equalsIgnoreCase(prefix)) {
				return true;
			}
		}
		try {
			BuildNumber build = ApplicationInfo.getInstance().getBuild();
			if (build != null) {
				for (String next : CLIENT_PRODUCT_CODES) {
					if (next.equals(build.getProductCode())) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			// no application info: not a client
		}
		return false;
	}

	private static void readHostVersion() {
		if (read) {
			return;
		}
		synchronized (IntelliJVersion.class) {
			if (read) {
				return;
			}
			try {
				ApplicationInfo info = ApplicationInfo.getInstance();
				BuildNumber build = info.getBuild();
				// An empty build number leaves hostBuild null, so the release decides.
				if (build != null && build.getComponents().length > 0) {
					hostBuild = build.getComponents();
				}
				hostRelease = parseRelease(info.getMajorVersion(), info.getMinorVersion(), info.getMicroVersion());
			} catch (Throwable e) {
				CodeTogetherCore.log(e);
			}
			// This is set last, and also after a failure, so the host is read only once. A reader
			// that sees it set also sees both arrays.
			read = true;
		}
	}

	/**
	 * @return year, release and patch, or null when the year or release is not a number
	 */
	private static int[] parseRelease(String major, String minor, String micro) {
		try {
			// A null major or minor throws NullPointerException, which the RuntimeException catch
			// turns into null.
			int year = Integer.parseInt(major.trim());
			int release = Integer.parseInt(minor.trim());
			int patch = 0;
			if (micro != null && !micro.trim().isEmpty()) {
				try {
					patch = Integer.parseInt(micro.trim());
				} catch (NumberFormatException e) {
					// e.g. "1 EAP": the patch stays 0
				}
			}
			return new int[] { year, release, patch };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Compares component by component; a missing component counts as 0.
	 */
	private static int compare(int[] left, int[] right) {
		// Example: [192, 5728] equals [192, 5728, 0], and [2019, 2, 1] is greater than [2019, 2,
		// 0].
		int length = Math.max(left.length, right.length);
		for (int i = 0; i < length; i++) {
			int l = i < left.length ? left[i] : 0;
			int r = i < right.length ? right[i] : 0;
			if (l != r) {
				return Integer.compare(l, r);
			}
		}
		return 0;
	}
}
