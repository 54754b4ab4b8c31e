package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.util.DeferredTask;
import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Timer;

/**
 * Watches the team settings file (~/.codetogether/team-settings.txt, or the name in the
 * environment variable team.settings.filename) for teams added or left by other IDEs on this
 * system, which share the file. When the teams stored there no longer match the teams a project's
 * team manager works with, the manager's team connection is reset, reconnecting at once unless
 * the manager is offline. Teams are kept in the file on premises only, so only then is anything
 * done.
 * <p>
 * The file is polled: a change is acted on once the file has stayed the same for one poll, so a
 * write in progress is never read.
 */
public class TeamChangeService {

	private static final String PREFIX_TEAM_CODE = "team.";
	/**
	 * A change is acted on 2 to 4 seconds after the last write. The first poll sees the state
	 * differ, and the next confirms it stayed the same.
	 */
	private static final long POLL_INTERVAL_MS = 2000;

	private static TeamChangeService instance;

	public static synchronized TeamChangeService getInstance() {
		if (instance == null) {
			instance = new TeamChangeService();
		}
		return instance;
	}

	private final File settingsFile;
	private final DeferredTask pollTask;
	private boolean started;
	private FileState lastSeen;
	private FileState lastHandled;

	private TeamChangeService() {
		this.settingsFile = resolveSettingsFile();
		this.pollTask = new DeferredTask() {
			@Override
			protected void run() {
				try {
					poll();
				} finally {
					// Rescheduling is in finally so that a poll that throws does not stop the
					// watching.
					schedule(POLL_INTERVAL_MS);
				}
			}
		};
		// a timer of its own: a reset may take a while and must not hold up the shared one
		this.pollTask.overrideTimer(new Timer("team-settings-watcher", true));
	}

	/**
	 * Starts watching; later calls do nothing.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		lastSeen = FileState.of(settingsFile);
		// The state at start counts as handled, so teams already in the file cause no reset.
		lastHandled = lastSeen;
		pollTask.schedule(POLL_INTERVAL_MS);
	}

	private void poll() {
		FileState current = FileState.of(settingsFile);
		if (!current.equals(lastSeen)) {
			// still changing, or just changed: look again at the next poll
			lastSeen = current;
			return;
		}
		if (current.equals(lastHandled)) {
			return;
		}
		// This is marked before reading, so a file that cannot be read is tried again only after
		// it changes again.
		lastHandled = current;
		// A change seen while not on premises is marked handled and not acted on later.
		if (!TeamContainer.isOnPremises()) {
			return;
		}
		Map<String, String> teamsInFile = readTeams();
		// An unreadable file changes nothing. A missing file gives an empty map, which means every
		// team was left.
		if (teamsInFile == null) {
			return;
		}
		// This runs before the resets, so the settings in memory already match the file when they
		// start.
		dropTeamsLeftElsewhere(teamsInFile);
		// A copy is iterated because the container list may change while resets run.
		for (TeamContainer container : new ArrayList<>(TeamContainerManager.getInstance().getContainers())) {
			try {
				// A failure in one container is logged and the remaining containers are still
				// checked.
				resetIfTeamsChanged(container, teamsInFile.keySet());
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
	}

	private void resetIfTeamsChanged(TeamContainer container, Set<String> teamsInFile) {
		if (!container.hasTeamManager() || container.getProject() == null || container.getProject().isDisposed()) {
			return;
		}
		TeamManager manager = container.getManager();
		Set<String> current = manager.getMyTeamsIDs();
		// Null counts as no teams. Set equality ignores order and the set's class.
		Set<String> currentCopy = current == null ? new HashSet<>() : new HashSet<>(current);
		if (!currentCopy.equals(teamsInFile)) {
			CodeTogetherCore.log("Teams changed by another IDE on this system; resetting the team connection");
			// An offline manager is reset without reconnecting.
			manager.resetTeamConnection(manager.isOnline());
		}
	}

	/**
	 * The settings in memory are merged with the file when it changes, so a team another IDE left
	 * would stay in memory (and be written back on the next save). It is removed here too.
	 */
	private void dropTeamsLeftElsewhere(Map<String, String> teamsInFile) {
		List<String> left = new ArrayList<>();
		for (String name : TeamSettings.getInstance().getSettingsNames()) {
			// A setting such as team.42 stays only while the file still has team.42.
			if (name.startsWith(PREFIX_TEAM_CODE) && !teamsInFile.containsKey(name.substring(PREFIX_TEAM_CODE.length()))) {
				left.add(name);
			}
		}
		for (String name : left) {
			TeamSettings.getInstance().removeSetting(name);
		}
	}

	/**
	 * The team codes in the file by team id; empty when there is no file, null when it cannot be
	 * read.
	 */
	private Map<String, String> readTeams() {
		Map<String, String> teams = new TreeMap<>();
		if (!settingsFile.exists()) {
			return teams;
		}
		Properties properties = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(settingsFile))) {
			properties.load(in);
		} catch (Exception e) {
			CodeTogetherCore.log("Could not read " + settingsFile, e);
			return null;
		}
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(PREFIX_TEAM_CODE)) {
				teams.put(name.substring(PREFIX_TEAM_CODE.length()), properties.getProperty(name));
			}
		}
		return teams;
	}

	/**
	 * The same file TeamSettings uses.
	 */
	private static File resolveSettingsFile() {
		File userHome = new File(System.getProperty("user.home"));
		if (SystemInfo.isWindows) {
			// On Windows, USERPROFILE is preferred when that directory exists, so this is the same
			// file TeamSettings uses.
			String alternateHomePath = System.getenv("USERPROFILE");
			if (alternateHomePath != null) {
				File alternateHome = new File(alternateHomePath);
				if (alternateHome.exists()) {
					userHome = alternateHome;
				}
			}
		}
		String name = System.getenv("team.settings.filename");
		return new File(new File(userHome, ".codetogether"), name != null ? name : "team-settings.txt");
	}

	/**
	 * What polling compares: existence, modification time and length.
	 */
	private static final class FileState {
		final boolean exists;
		final long modified;
		final long length;

		private FileState(boolean exists, long modified, long length) {
			this.exists = exists;
			this.modified = modified;
			this.length = length;
		}

		static FileState of(File file) {
			boolean exists = file.exists();
			// Length is compared as well as time, so a rewrite within the resolution of
			// lastModified still shows when the size differs.
			return new FileState(exists, exists ? file.lastModified() : 0, exists ? file.length() : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FileState)) {
				return false;
			}
			FileState other = (FileState) obj;
			return exists == other.exists && modified == other.modified && length == other.length;
		}

		@Override
		public int hashCode() {
			return Objects.hash(exists, modified, length);
		}
	}
}
