/*
 * Callback that AlertsEventBus calls, with no data, whenever alerts change.
 */
package com.privavik.codetogether.alerts;

public interface IAlertsListener {
    void alertsChanged();
}
