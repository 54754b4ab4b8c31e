/*
 * Process-wide singleton that passes a signal with no data, alerts changed, to every registered
 * listener in the order they were added. The list is a plain ArrayList with no synchronization,
 * and a listener added twice is called twice.
 */
package com.privavik.codetogether.alerts;

import java.util.ArrayList;
import java.util.List;

public class AlertsEventBus {

    private static AlertsEventBus instance = new AlertsEventBus();
    private List<IAlertsListener> listeners = new ArrayList<IAlertsListener>();

    private AlertsEventBus() {
    }

    public static AlertsEventBus getInstance() {
        return instance;
    }

    public void addListener(IAlertsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IAlertsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in turn on the caller's thread, so one that throws stops the rest from being
     * notified.
     */
    public void alertsChanged() {
        listeners.stream().forEach(next -> next.alertsChanged());
    }
}
