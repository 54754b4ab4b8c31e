/*
 * Reports the IDE's default indentation settings to the collaboration layer as a TabFormat, and
 * holds the backend connection between init and dispose.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IPreferenceService;
import com.privavik.codetogether.apis.structs.TabFormat;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.util.concurrent.CompletableFuture;

public class PreferencesService implements IPreferenceService {

    protected IBackendConnection connection;

    @Override
    public CompletableFuture<TabFormat> getTabFormat() {
        // Reads OTHER_INDENT_OPTIONS from the default code style, not from project settings.
        // insertSpaces is the inverse of the tab-character flag, and the returned future is
        // already completed.
        boolean use_tab_character = CodeStyleSettings.getDefaults().OTHER_INDENT_OPTIONS.USE_TAB_CHARACTER;
        int tab_size = CodeStyleSettings.getDefaults().OTHER_INDENT_OPTIONS.TAB_SIZE;
        
        PropertiesComponent.getInstance();

        TabFormat tabFormat = new TabFormat();
        tabFormat.tabSpaces = tab_size; 
        tabFormat.insertSpaces = !use_tab_character; 
        tabFormat.supported = true;

        return CompletableFuture.completedFuture(tabFormat);
    }
    
    @Override
    public void init(IBackendConnection connection) {
        this.connection = connection;
    }

    @Override
    public void dispose() {
        this.connection = null;
    }
}
