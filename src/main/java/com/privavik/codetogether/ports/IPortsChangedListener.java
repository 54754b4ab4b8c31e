/*
 * No-argument callback used to signal that the ports have changed.
 */
package com.privavik.codetogether.ports;

public interface IPortsChangedListener {
    public void portsChanged();
}
