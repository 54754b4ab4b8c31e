/*
 * Opens a first-session help page in the browser when a user joins or hosts a session, but only on
 * a SaaS deployment as reported by CodeTogetherURLService. A "true"/"false" flag in TeamSettings
 * records that a page was shown, and the environment flag can force the page on every session.
 * Host and participant share that flag, so whichever runs first suppresses the other afterwards.
 */
package com.privavik.codetogether.ui.util;

import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class FirstSessionTracker {
    private static final String URL_FIRST_TIME_PARTICIPANT = "https://www.product.example/docs/first-session/intellij/participant/";
    private static final String URL_FIRST_TIME_HOST = "https://www.product.example/docs/first-session/intellij/host/";

    private static final String PREF_FIRST_TIME_PAGE_SHOWN = "codetogether.first.time.usage.page.shown";

    /**
     * Read once at class initialisation, and only the exact string "true" enables it, so changing
     * the environment needs a restart.
     */
    private static final boolean FORCE_SHOW_FIRST_TIME_PAGE = "true".equals(System.getenv("always.show.first.time.page"));

    public static void sessionJoined() {
        if (CodeTogetherURLService.isCodeTogetherSaaSDeployment()) {
            if (!isFirstTimePageShown() || FORCE_SHOW_FIRST_TIME_PAGE) {
                showFirstTimeParticipantPage();
            }
        }
    }

    public static void sessionHosted() {
        if (CodeTogetherURLService.isCodeTogetherSaaSDeployment()) {
            if (!isFirstTimePageShown() || FORCE_SHOW_FIRST_TIME_PAGE) {
                showFirstTimeHostPage();
            }
        }
    }

    private static boolean isFirstTimePageShown() {
        // A missing setting defaults to "false", and any stored value other than "true" counts as
        // not shown.
        return "true".equals( TeamSettings.getInstance().getSetting(PREF_FIRST_TIME_PAGE_SHOWN, "false"));
    }

    private static void markFirstTimePageShown() {
        TeamSettings.getInstance().setSetting(PREF_FIRST_TIME_PAGE_SHOWN, "true");
    }

    private static void showFirstTimeHostPage() {
        UIUtils.runInUIAsync(() -> {
            openLink(URL_FIRST_TIME_HOST);
        });
        // The flag is written right after the browser call is scheduled, before it runs, so it
        // stays set even if the page never opens.
        markFirstTimePageShown();
    }

    private static void showFirstTimeParticipantPage() {
        UIUtils.runInUIAsync(() -> {
            openLink(URL_FIRST_TIME_PARTICIPANT);
        });
        markFirstTimePageShown();
    }

    private static void openLink(String link) {
        try {
            BrowserUtil.browse( new URL(link) );
        } catch (MalformedURLException e) {
        }
    }

}
