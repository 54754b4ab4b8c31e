/*
 * Persists the user's port list and per-port auto-share choices as JSON in a file under the user's
 * home directory, through one shared instance. Public methods load the file lazily when nothing is
 * in memory, change the in-memory PortsSettings, and write the whole object back. A recorded file
 * timestamp lets loadSettingsIfChanged skip re-reading unless the file changed elsewhere. A
 * missing or unparsable file is replaced with empty settings.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PortsSettingsImpl implements IPortsSettings {

    /**
     * Shape of the JSON file: ports ordered by PortDetail.compareTo, and autoShare keyed by port
     * number with the user's yes or no.
     */
    private class PortsSettings {
        public TreeSet<PortDetail> ports;
        public Map<Integer, Boolean> autoShare = new HashMap<>();
    }

    private File portsSettingsFile;
    /**
     * -1 means never loaded; otherwise this is the file timestamp seen at the last load or save.
     */
    private long lastModifiedOnDisk = -1;
    private PortsSettings settings;
    /**
     * Created eagerly when the class loads, so the settings file is read at that point.
     */
    private static PortsSettingsImpl instance = new PortsSettingsImpl();

    public static PortsSettingsImpl getInstance() {
        return instance;
    }

    private PortsSettingsImpl() {
        loadSettingsIfChanged();
    }

    @Override
    public Set<PortDetail> getPorts(boolean force) {
        // Without force, the in-memory settings are used even if the file has changed since.
        if (force)
            loadSettingsIfChanged();
        if (this.settings == null || this.settings.ports == null) {
            return Collections.emptySet();
        }
        // A fresh TreeSet copy, so callers can change the returned set without touching the stored
        // settings.
        return new TreeSet<>(this.settings.ports);
    }

    @Override
    public void addPort(PortDetail port) {
        if (this.settings == null || this.settings.ports == null) {
            loadSettingsIfChanged();
        }
        if (this.settings == null || this.settings.ports == null) {
            return;
        }
        // contains on a TreeSet uses compareTo, so any stored detail with the same port number
        // counts as present and the call returns without saving.
        if (this.settings.ports.contains(port))
            return;

        PortDetail existing = this.settings.ports.stream()
                .filter(next -> (port.getPort() == next.getPort()))
                .findAny()
                .orElse(null);
        if (existing != null) {
            this.settings.ports.remove(existing);
        }
        this.settings.ports.add(port);

        saveSettings();
    }

    @Override
    public void removePort(PortDetail port) {
        if (this.settings == null || this.settings.ports == null) {
            loadSettingsIfChanged();
        }
        if (this.settings == null || this.settings.ports == null) {
            return;
        }
        // Matching is by port number only, so the stored name need not match; the file is
        // rewritten even when nothing was removed.
        PortDetail existing = this.settings.ports.stream()
                .filter(next -> (port.getPort() == next.getPort()))
                .findAny()
                .orElse(null);
        if (existing != null) {
            this.settings.ports.remove(existing);
        }

        saveSettings();
    }

    private synchronized void loadSettingsIfChanged() {
        // The file is resolved once: a .codetogether folder under the user home, created if
        // absent, and a name taken from the system property ports.settings.filename or
        // ports-settings.txt by default.
        if (this.portsSettingsFile == null) {
            File dir = new File(CodeTogetherCore.getUserHome(), ".codetogether");
            dir.mkdirs();

            this.portsSettingsFile = new File(dir, System.getProperty("ports.settings.filename", "ports-settings.txt"));
        }

        try {
            long currentModified = portsSettingsFile.exists() ? portsSettingsFile.lastModified() : -1;
            // The file is reloaded only when it exists and its timestamp differs from the recorded
            // one, so a write just made by saveSettings is not read back.
            if (portsSettingsFile.exists() && this.lastModifiedOnDisk != currentModified) {

                try {
                    this.lastModifiedOnDisk = currentModified;
                    this.settings = JsonUtil.readJsonFromFile(portsSettingsFile, PortsSettings.class);
                } catch (Exception e) {
                    // When parsing fails, the error is logged and the file is overwritten with an
                    // empty port list, discarding its content.
                    CodeTogetherCore.log(e);

                    this.settings = new PortsSettings();
                    this.settings.ports = new TreeSet<>();
                    saveSettings();
                }
            } else if (!this.portsSettingsFile.exists()) {

                // A missing file is created holding an empty port list.
                this.settings = new PortsSettings();
                this.settings.ports = new TreeSet<>();
                saveSettings();
            }
        } catch (Exception e) {

            // Any other failure also resets to an empty port list and saves, without logging.
            this.settings = new PortsSettings();
            this.settings.ports = new TreeSet<>();
            saveSettings();
        }
    }

    private synchronized void saveSettings() {
        byte[] data;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Serializing first means a failure here returns before FileOutputStream opens and
            // truncates the file.
            data = JsonUtil.toJson(settings).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            return;
        }

        try (FileOutputStream out = new FileOutputStream(this.portsSettingsFile)) {
            out.write(data);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }

        // Recording the new timestamp keeps the next load from re-reading this write.
        this.lastModifiedOnDisk = this.portsSettingsFile.lastModified();
    }

    @Override
    public void setAutoSharePort(PortDetail port, boolean autoShare) {
        if (this.settings == null || this.settings.autoShare == null) {
            loadSettingsIfChanged();
        }

        if (this.settings == null)
            return;

        if (this.settings.autoShare == null)
            this.settings.autoShare = new HashMap<>();

        // Keyed by port number, so the choice applies to every PortDetail with that number,
        // whatever its name.
        this.settings.autoShare.put(port.getPort(), autoShare);
        saveSettings();
    }

    @Override
    public boolean isAutoSharePort(PortDetail port) {
        if (this.settings == null || this.settings.autoShare == null) {
            loadSettingsIfChanged();
        }

        if (this.settings == null || this.settings.autoShare == null)
            return false;

        // A port with no recorded choice is not auto-shared.
        if (this.settings.autoShare.containsKey(port.getPort()))
            return this.settings.autoShare.get(port.getPort());
        
        return false;
    }

    @Override
    public boolean shouldAskToAutoShare(PortDetail port) {
        if (this.settings == null || this.settings.autoShare == null) {
            loadSettingsIfChanged();
        }

        if (this.settings == null)
            return false;

        if (this.settings.autoShare == null)
            this.settings.autoShare = new HashMap<>();

        // True until a choice, yes or no, has been stored for this port number through
        // setAutoSharePort.
        return !this.settings.autoShare.containsKey(port.getPort());        
    }
}
