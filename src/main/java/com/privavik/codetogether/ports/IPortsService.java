package com.privavik.codetogether.ports;

import com.intellij.openapi.project.Project;

/**
 * Both members may return null, as the empty fallback service does.
 */
public interface IPortsService {

    String getUUID();

    /**
     * @return the project associated with this service.
     */
    Project getProject();

}
