/*
 * Gives the IDE the plugin update repository. If the first line of the onpremises.txt resource is
 * not blank, it is turned into the address of that server's update descriptor; otherwise the
 * built-in default is used.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.ui.IDEClientService;
import com.intellij.openapi.updateSettings.impl.UpdateSettingsProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides on premises update site plugin model.
 */
public class CTUpdateSettingsProvider implements UpdateSettingsProvider {

    /**
     * Calculates plugin update site url based on on premises standard
     *
     * @return singleton list with calculated url
     */
    @NotNull
    @Override
    public List<String> getPluginRepositories() {
        try {
            // If the resource is missing, getResourceAsStream returns null and the
            // InputStreamReader constructor throws, so the method falls through to the default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(IDEClientService.class.getClassLoader().getResourceAsStream("onpremises.txt")));
            try {
                String urlFromFile = reader.readLine();
                if (urlFromFile != null && urlFromFile.trim().length() > 0) {
                    // A trailing slash is added when missing, so clients/updatePlugins.xml is
                    // always joined with exactly one separator.
                    if (!urlFromFile.endsWith("/")) {
                        urlFromFile += "/";
                    }
                    urlFromFile += "clients/updatePlugins.xml";
                    return Collections.singletonList(urlFromFile);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            //ignore it
        }
        //default for CodeTogether.com
        return Collections.singletonList("https://www.codetogether.com/updates/ci/updatePlugins.xml");
    }
}
