/*
 * Holds one process row (pid, parent pid, command) plus a set of open port numbers that callers
 * fill in, and derives a short display name from the command. Equality and hash use the pid alone,
 * so two records for one pid count as the same process.
 */
package com.privavik.codetogether.ports;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class ProcessDetails implements IProcessDetails {
    private final int pid;
    private final int ppid;
    private final String comm;
    private final Set<Integer> openPorts = new HashSet<>();

    public ProcessDetails(int pid, int ppid, String comm) {
        this.pid = pid;
        this.ppid = ppid;
        this.comm = comm;
    }

    @Override
    public String toString() {
        // Tab-separated, for example 1275, 1, /usr/sbin/cupsd and then Ports: [631].
        return pid + "\t" + ppid + "\t" + comm + "\tPorts: " + openPorts;
    }

    public int getPid() {
        return pid;
    }

    public int getPpid() {
        return ppid;
    }

    public String getCommand() {
        return comm;
    }

    /**
     * Returns the live set, the same one getPorts returns, so adding ports to it changes this
     * object.
     */
    public Set<Integer> getOpenPorts() {
        return openPorts;
    }

    @Override
    public String getName() {
        String name = null;

        // use the file name of the command path, or the raw command if it isn't a valid path
        try {
            // /usr/sbin/cupsd gives cupsd; a command that is not a valid path throws and is used
            // raw, and so is /, whose getFileName is null and fails on toString.
            Path path = Paths.get(comm);
            name = path.getFileName().toString();
        } catch (Exception e) {
            name = comm;
        }
        return name;
    }

    @Override
    public Set<Integer> getPorts() {
        return openPorts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProcessDetails other = (ProcessDetails) obj;
        if (pid != other.pid)
            return false;
        return true;
    }
}
