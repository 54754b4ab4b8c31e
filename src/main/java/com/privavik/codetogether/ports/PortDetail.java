/*
 * Value object holding a port number, an application name, and runtime flags for whether the port
 * is shared, added by hand, open, and which port it is exposed on. Ordering uses the port number
 * alone. Equality and hash use port, manual and open, so name, shared and exposedPort affect
 * neither.
 */
package com.privavik.codetogether.ports;

import java.text.MessageFormat;

/**
 * Represents a port number and a human readable application name. These details
 * normally come from a configuration file, or the process
 * 
 */
public class PortDetail implements Comparable<PortDetail> {
    private final String name;
    private final int port;
    /**
     * These transient fields are left out of Java serialization; only name and port are set at
     * construction.
     */
    private transient boolean shared;
    private transient Integer exposedPort;
    private transient boolean manual;
    private transient boolean open;

    public PortDetail(String name, int port) {
        this.name = name;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }
    
    @Override
    public String toString() {
        // String.valueOf keeps MessageFormat from adding locale digit grouping, so port 8080
        // prints as 8080 :: web rather than 8,080 :: web.
        return MessageFormat.format("{0} :: {1}", String.valueOf(port), name);
    }
    
    public String getLabelIdentifier() {
        // With exposed port 3000 and name web this gives Local Server Running on 3000 :: web;
        // without an exposed port it falls back to toString.
        if (exposedPort != null) {
            return MessageFormat.format("Local Server Running on {0} :: {1}", String.valueOf(exposedPort), name);
        }
        return toString();
    }
    
    @Override
    public int compareTo(PortDetail o) {
        // Because ordering uses the port only, a TreeSet keeps one detail per port number even
        // when equals would tell two apart.
        return Integer.valueOf(port).compareTo(o.port);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; for port 3000
        // with manual false and open true, 31+1237=1268, 1268*31+1231=40539, and
        // 40539*31+3000=1259709.
        result = prime * result + (manual ? 1231 : 1237);
        result = prime * result + (open ? 1231 : 1237);
        result = prime * result + port;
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
        PortDetail other = (PortDetail) obj;
        if (manual != other.manual)
            return false;
        if (open != other.open)
            return false;
        if (port != other.port)
            return false;
        return true;
    }

    public Integer getExposedPort() {
        return exposedPort;
    }

    public void setExposedPort(Integer exposedPort) {
        this.exposedPort = exposedPort;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
