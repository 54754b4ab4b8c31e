/*
 * Remembers, per project, the test suites most recently reported as started by the test runner. A
 * single shared instance keeps one RunningProjectTestMonitor per initialized project. Each one
 * subscribes to its project's message bus and records started suites in a small access-ordered
 * cache. getLastTestsFor returns an empty set until initialize has run for the project, and
 * projectClosed disconnects and drops that project's monitor.
 */
package com.privavik.codetogether.test;

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.util.messages.MessageBusConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RunningTestsMonitor implements ProjectManagerListener {

    static class LRUCache {

        private final LinkedHashMap<SMTestProxy, SMTestProxy> linkHashMap;

        public LRUCache(final int capacity) {
            // The argument true makes iteration follow access order, and removeEldestEntry evicts
            // the least recently put entry once size exceeds capacity. With capacity 20, the 21st
            // distinct suite pushes out the oldest.
            linkHashMap = new LinkedHashMap<SMTestProxy, SMTestProxy>(capacity, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<SMTestProxy, SMTestProxy> eldest) {
                    return size() > capacity;
                }
            };
        }

        public synchronized void put(SMTestProxy key, SMTestProxy value) {
            linkHashMap.put(key, value);
        }

        public synchronized SMTestProxy remove(SMTestProxy key) {
            return linkHashMap.remove(key);
        }

        /**
         * Returns a snapshot copy of the map's keys; it does not change as suites start.
         */
        public synchronized Set<SMTestProxy> getAll() {
            return new LinkedHashSet<>(linkHashMap.keySet());
        }
    }

    private static class RunningProjectTestMonitor {

        private final MessageBusConnection busConnection;
        /**
         * A suite that starts again moves to the newest position instead of being added twice.
         */
        private final LRUCache lru = new LRUCache(20);

        public RunningProjectTestMonitor(Project project) {
            busConnection = project.getMessageBus().connect();
            // Only suite starts are recorded; test and finish events are not handled.
            busConnection.subscribe(SMTRunnerEventsListener.TEST_STATUS, new SMTRunnerEventsAdapter() {
                @Override
                public void onSuiteStarted(@NotNull SMTestProxy suite) {
                    lru.put(suite, suite);
                }

            });
        }

        public void dispose() {
            busConnection.disconnect();
        }

        public Set<SMTestProxy> getTests() {
            return lru.getAll();
        }

    }

    private final static RunningTestsMonitor instance = new RunningTestsMonitor();

    private final Map<Project, RunningProjectTestMonitor> projectMonitors = Collections
            .synchronizedMap(new HashMap<>());

    private RunningTestsMonitor() {
    }

    public static RunningTestsMonitor getInstance() {
        return instance;
    }

    public void initialize(Project project) {

        synchronized (projectMonitors) {
            // Re-initializing disconnects the old bus subscription first, so suites are not
            // recorded twice and the cache starts empty.
            if (projectMonitors.containsKey(project)) {
                projectMonitors.get(project).dispose();
            }
            projectMonitors.put(project, new RunningProjectTestMonitor(project));
        }

        // Each call registers this shared instance again for the project's close events.
        ProjectManager.getInstance().addProjectManagerListener(project, this);
    }

    @Override
    public void projectClosed(@NotNull Project project) {
        synchronized (projectMonitors) {
            if (projectMonitors.containsKey(project)) {
                projectMonitors.get(project).dispose();
            }
            projectMonitors.remove(project);
        }
    }

    public Set<SMTestProxy> getLastTestsFor(Project project) {
        synchronized (projectMonitors) {
            if (!projectMonitors.containsKey(project)) {
                return Collections.emptySet();
            } else {
                return projectMonitors.get(project).getTests();
            }
        }
    }

}
