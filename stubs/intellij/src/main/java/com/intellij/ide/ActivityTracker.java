// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts "something changed" signals; toolbars listen and re-run their actions' update. */
public class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private final AtomicInteger count = new AtomicInteger();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void inc() {
        count.incrementAndGet();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public int getCount() {
        return count.get();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }
}
