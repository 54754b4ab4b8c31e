/*
 * Keeps team-level key/value settings in a properties file under the user's home directory and
 * reloads that file whenever its modification time differs from the last one seen. Reads call
 * loadSettingsIfChanged before the lookup. Writes reload, change the entry, persist through
 * saveSettings, and then notify the registered listeners outside the lock. One lazily created
 * instance is shared by all callers. The keys and entrySet overrides present entries in sorted key
 * order.
 */
package com.privavik.codetogether.ui.settings;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.teams.services.ITeamSettings;
import com.privavik.codetogether.util.RandomString;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class TeamSettings extends Properties implements ITeamSettings {

    private static final String SYSTEM_ID = "systemId";
    private static final long serialVersionUID = 1L;
    private static ITeamSettings instance;

    public static synchronized ITeamSettings getInstance() {
        if (instance == null) {
            instance = new TeamSettings();
        }
        return instance;
    }

    private File teamSettingsFile;
    /**
     * The value -1 makes the first check differ from the real timestamp of an existing file, so
     * the first access always loads it.
     */
    private long lastModifiedOnDisk = -1;
    private List<ITeamSettingsListener> settingsListeners = new ArrayList<ITeamSettingsListener>();

    private TeamSettings() {
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        TreeSet<Object> set = new TreeSet<Object>();
        Enumeration<?> e = super.keys();
        while (e.hasMoreElements()) {
            set.add(e.nextElement());
        }
        return Collections.enumeration(set);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // The comparator casts each key to String, so a non-String key would throw
        // ClassCastException; keys are unique in the map, so no entry is lost to ties.
        TreeSet<Map.Entry<Object, Object>> set = new TreeSet<Map.Entry<Object, Object>>((e1, e2) -> {
            String s1 = (String) e1.getKey();
            String s2 = (String) e2.getKey();
            return s1.compareTo(s2);
        });
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            set.add(entry);
        }
        return set;
    }

    private synchronized void loadSettingsIfChanged() {
        if (teamSettingsFile == null) {
            File settingsDir = new File(SettingsService.getUserHome(), ".codetogether");
            settingsDir.mkdirs();

            // The environment variable, when set, replaces only the file name; the file still
            // lives inside the .codetogether directory.
            teamSettingsFile = new File(settingsDir,
                    (System.getenv("team.settings.filename") != null) ? System.getenv("team.settings.filename")
                            : "team-settings.txt");
        }
        long currentModified = teamSettingsFile.lastModified();
        // A missing file skips loading. Properties.load merges into the current entries, so keys
        // deleted on disk stay in memory.
        if (teamSettingsFile.exists() && lastModifiedOnDisk != currentModified) {
            lastModifiedOnDisk = currentModified;
            try (InputStream in = new BufferedInputStream(new FileInputStream(teamSettingsFile))) {
                // The timestamp is recorded before parsing, so a file that fails to load is not
                // retried until it changes again.
                load(in);
            } catch (Exception e) {
                // discard
            }
        }
    }

    private synchronized void saveSettings() {
        @SuppressWarnings("all")
        byte[] data;
        // The entries are serialized to memory first, so a failure in store leaves the file on
        // disk untouched.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            store(out, null);
            data = out.toByteArray();
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            return;
        }

        // This relies on teamSettingsFile having been set by an earlier loadSettingsIfChanged
        // call, which every caller makes first.
        try (FileOutputStream out = new FileOutputStream(teamSettingsFile)) {
            out.write(data);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }

        // Recording our own write's timestamp stops the next read from reloading the file we just
        // wrote.
        lastModifiedOnDisk = teamSettingsFile.lastModified();
    }

    @Override
    public synchronized String getSetting(String name, String defvalue) {
        loadSettingsIfChanged();
        return getProperty(name, defvalue);
    }

    @Override
    public void removeSetting(String name) {
        loadSettingsIfChanged();
        remove(name);
        saveSettings();
    }

    @Override
    public synchronized void setSetting(String name, String value) {
        // A call without the flag is reported to listeners as a local event.
        setSetting(name, value, true);
    }

    @Override
    public void setSetting(String name, String value, boolean localEvent) {
        List<ITeamSettingsListener> listeners;
        synchronized (this) {
            loadSettingsIfChanged();
            // The change check runs before the mutation. A null value removes the key. The file is
            // saved only on a real change, but listeners are notified even when the value is
            // unchanged.
            boolean changed = !Objects.equals(value, getProperty(name));
            if (value == null) {
                remove(name);
            } else {
                setProperty(name, value);
            }
            if (changed) {
                saveSettings();
            }
            
            // Listeners are copied under the lock and then called after it is released, so a
            // listener runs without holding this object's monitor.
            listeners = new ArrayList<ITeamSettingsListener>(settingsListeners);
        }
        listeners.forEach(l->{
            l.teamSettingChanged(name, value, localEvent);
        });
    }

    @Override
    public synchronized String getSystemID() {
        String systemId = getSetting(SYSTEM_ID, null);
        if (systemId != null) {
            return systemId;
        }
        // Inserts a colon after each pair of characters. If nextString returns 12 characters, for
        // example "abcdefghijkl", this gives "ab:cd:ef:gh:ij:kl:", and the substring drops the
        // trailing colon. The result is stored, so later calls return the same ID.
        systemId = new RandomString(12).nextString().replaceAll("..", "$0:").substring(0, 17);
        setSetting(SYSTEM_ID, systemId);
        return systemId;
    }

    @Override
    public Set<String> getSettingsNames() {
        loadSettingsIfChanged();
        // stringPropertyNames includes only entries whose key and value are both Strings.
        return stringPropertyNames();
    }

    @Override
    public void addTeamSettingsListener(ITeamSettingsListener listener) {
        settingsListeners.add(listener);
    }

    @Override
    public void removeTeamSettingsListener(ITeamSettingsListener listener) {
        settingsListeners.remove(listener);
    }

}
