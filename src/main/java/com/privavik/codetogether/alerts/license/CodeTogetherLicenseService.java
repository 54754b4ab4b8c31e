/*
 * Singleton that holds the latest license state string and an optional alert, and decides the SaaS
 * license type for a project. setLicenseState replaces both values and then fires AlertsEventBus,
 * so listeners read the new values back through the getters. On-premise versus SaaS is decided
 * only by whether CodeTogetherURLService reports a private edge server.
 */
package com.privavik.codetogether.alerts.license;

import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.alerts.IAlertsListener;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helper service which collects the license information from various places
 *
 */
public class CodeTogetherLicenseService {

    public static enum SassLicenseType {
        ANONYMOUS,
        REGISTERED,
        TEAMS
    }

    private static CodeTogetherLicenseService instance = new CodeTogetherLicenseService();
    private List<IAlertsListener> listeners;
    private AlertMessage licenseAlert = null;
    private String licenseState;

    private CodeTogetherLicenseService() {
        this.listeners = new ArrayList<IAlertsListener>();
    }

    public static CodeTogetherLicenseService getInstance() {
        return instance;
    }

    /**
     * The alert is cleared first, so passing a null licenseAlert removes any earlier alert. A
     * non-null text is wrapped with an empty first argument, a null third argument and true.
     */
    public void setLicenseState(String licenseState, String licenseAlert) {
        this.licenseAlert = null;
        this.licenseState = licenseState;
        if (licenseAlert != null) {
            this.licenseAlert = new AlertMessage("", licenseAlert, null, true);
        }

        AlertsEventBus.getInstance().alertsChanged();
    }

    public boolean isOnPremise() {
        return CodeTogetherURLService.isPrivateEdgeServer();
    }

    public boolean isSass() {
        return !isOnPremise();
    }

    /**
     * Not authenticated gives ANONYMOUS. When authenticated and the team manager is online, TEAMS
     * is returned if at least one of my team ids is not expired. For example, teams [a, b] with
     * only a expired leave [b], which gives TEAMS. Anything else, including being offline or
     * having every team expired, gives REGISTERED.
     */
    public SassLicenseType getSassLicenseType(Project project) {
        if (!AuthenticationService.getInstance().isAuthenticated()) {
            return SassLicenseType.ANONYMOUS;
        } else {
            // The project's manager is looked up again for each team id inside the filter.
            if (TeamContainerManager.getInstance().getFor(project).getManager().isOnline()) {
                List<String> activeTeams = TeamContainerManager.getInstance().getFor(project).getManager().getMyTeamsIDs().stream()
                        .filter(next -> !TeamContainerManager.getInstance().getFor(project).getManager().isTeamExpired(next))
                        .collect(Collectors.toList());
                if (!activeTeams.isEmpty()) {
                    return SassLicenseType.TEAMS;
                }
            }
            return SassLicenseType.REGISTERED;
        }
    }

    public AlertMessage getLicenseAlert() {
        return licenseAlert;
    }

    public String getLicenseState() {
        return licenseState;
    }
}
