package com.privavik.codetogether.ports;

import java.util.Set;

/**
 * A persisted port list plus per-port auto-share choices. Passing force to getPorts rereads the
 * store if it changed on disk.
 */
public interface IPortsSettings {

    /**
     * @return the set of port numbers we wish to scan in TCP stacks
     */
    Set<PortDetail> getPorts(boolean force);

    /**
     * Add a port configuration to the list.
     */
    void addPort(PortDetail port);

    /**
     * remove a port configuration from the list
     * 
     * @param port
     */
    void removePort(PortDetail port);
    
    /**
     * Auto-share choices are keyed by port number alone, so details with the same port share one
     * choice.
     */
    void setAutoSharePort(PortDetail port, boolean autoShare);
    
    boolean isAutoSharePort(PortDetail port);

    /**
     * True until a choice, either way, has been recorded for the port.
     */
    boolean shouldAskToAutoShare(PortDetail port);

}
