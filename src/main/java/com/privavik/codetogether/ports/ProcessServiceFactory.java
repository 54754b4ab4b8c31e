/*
 * Picks the port-scanning process service for the current operating system through one shared
 * factory instance. Each call creates a fresh OSX, Linux or Windows service. On any other system
 * it returns a shared EmptyProcessService, so the caller still gets a usable object rather than
 * null.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.apis.IBackendConnection;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.wso2.lsp4intellij.utils.OSUtils;

public class ProcessServiceFactory {

    /**
     * Fallback that does nothing: lists are empty, ids, project and encrypt or decrypt results are
     * null, onStop is already complete and shouldReconnect is false.
     */
    private static class EmptyProcessService implements IProcessService {
        @Override
        public List<PortDetail> getActivePorts() {
            return Collections.emptyList();
        }

        @Override
        public void addListener(IPortsChangedListener listener) {
        }

        @Override
        public void removeListener(IPortsChangedListener listener) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void start(IBackendConnection backendConnection) {
        }

        @Override
        public List<PortDetail> getSharedPorts() {
            return Collections.emptyList();
        }

        @Override
        public void sharePort(PortDetail portDetail) {
        }

        @Override
        public void unSharePort(PortDetail portDetail) {
        }

        @Override
        public String getConnectionID() {
            return null;
        }

        @Override
        public byte[] encrypt(byte[] encrypt) {
            return null;
        }

        @Override
        public byte[] decrypt(byte[] encrypt) {
            return null;
        }

        @Override
        public void addToManualPortList(PortDetail port) {
        }

        @Override
        public void removeFromManualPortList(PortDetail port) {
        }

        @Override
        public CompletableFuture<Void> onStop() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public boolean shouldReconnect() {
            return false;
        }

        @Override
        public String getUUID() {
            return null;
        }

        @Override
        public Project getProject() {
            return null;
        }

        @Override
        public void refresh() {
        }
    }

    private IProcessService emptyService = new EmptyProcessService();
    private Map<String, IProcessService> services = new HashMap<>();

    private static ProcessServiceFactory instance = new ProcessServiceFactory();

    private ProcessServiceFactory() {
    }

    public static ProcessServiceFactory getInstance() {
        return instance;
    }

    IProcessService getNewProcessService() {
        // Checks run in order and the first match wins, so a system for which both isMac and
        // isUnix hold gets the OSX service.
        if (OSUtils.isMac()) {
            return new OSXProcessService();
        }
        if (OSUtils.isUnix()) {
            return new LinuxProcessService();
        }
        if (OSUtils.isWindows()) {
            return new WindowsProcessService();
        }
        // The same empty instance is returned on every unrecognized system, unlike the new
        // instances created above.
        return emptyService;
    }
}
