/*
 * Callback that receives the key of each preference SettingsService stores or removes.
 */
package com.privavik.codetogether.ui.settings;

public interface ISettingsListener {
	
	void settingChanged(String pref);

}
