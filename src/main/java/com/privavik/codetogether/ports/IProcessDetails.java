package com.privavik.codetogether.ports;

import java.util.Set;

/**
 * A process and the set of ports it is listening on.
 */
public interface IProcessDetails {

    /**
     * @return a human readable name for the application. This may not be unique.
     */
    String getName();

    /**
     * @return the set of port numbers associated with this process.
     */
    Set<Integer> getPorts();

}
