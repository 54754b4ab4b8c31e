/*
 * Manages single sign-on user data through a lazily created singleton. The data lives in memory as
 * AuthData. It is saved to the team settings as Base64 of its Gson JSON under "authdata", and read
 * back from there when the instance is built. Each update replaces the data, saves it, and sets
 * the signed-on flag from whether a user name is present. Clearing opens the server's logout page
 * in a browser and then stores empty data.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.intellij.ide.BrowserUtil;

import java.net.URI;
import java.util.Base64;

public class SSODataManager {

  private static final String AUTH_DATA_KEY = "authdata";
  private static final String AUTH_DATA_CLEAR = "clear-auth";

  static class AuthData {

    public String userName;
    public String userId;
    public String data;

    /**
     * Only the user name decides validity; userId and data may be empty.
     */
    boolean isValid() {
      return !Strings.isNullOrEmpty(userName);
    }

  }

  private static SSODataManager instance;
  private static Gson gson;

  public static synchronized SSODataManager getInstance() {
    if (instance == null) {
      instance = new SSODataManager();
    }
    return instance;
  }

  private ITeamSettings settings;
  private boolean isSignedOn;

  private AuthData authData;

  private SSODataManager() {
    gson = new Gson();
    settings = TeamSettings.getInstance();
    authData = new AuthData();
    restoreAuthData();
    // If the clear-auth system property is set to any value, the restored data is wiped right
    // after start-up. This also opens the logout page.
    if (System.getProperty(AUTH_DATA_CLEAR) != null) {
      clear();
    }
  }

  public boolean isSignedOn() {
    return isSignedOn;
  }

  public boolean hasUserName() {
    return !Strings.isNullOrEmpty(getAuthData().userName);
  }

  public String getUserName() {
    if (hasUserName())
      return getAuthData().userName;
    return null;
  }

  public boolean hasAuthData() {
    return hasUserName();
  }

  public AuthData getAuthData() {
    return authData;
  }

  public String getEncodedAuthData() {
    return encodeAuthData();
  }

  public void updateEncodedAuthData(String encodedAuthData64) {
    AuthData data = decodeAuthData(encodedAuthData64);
    updateAuthData(data);
  }

  public void updateAuthData(AuthData data) {
    setAuthData(data);
    saveAuthData();
    // isSignedOn starts false and becomes true only after an update that carries a user name, even
    // when the restored data already has one.
    isSignedOn = hasUserName();
  }

  public void clear() {
    try {
      URI logoutURI = new URI(CodeTogetherURLService.getURL() + "/sso/logout");
      BrowserUtil.browse(logoutURI.toURL());
    } catch (Exception e) {
      // A failure to build or open the logout URL is only logged, so the local data is still
      // cleared.
      CodeTogetherCore.log(e);
    }
    updateAuthData(new AuthData());
  }

  private void setAuthData(AuthData newAuthData) {
    // Keeps authData from ever being null; a null argument becomes an empty AuthData.
    authData = newAuthData != null ? newAuthData : new AuthData();
  }

  private String encodeAuthData() {
    String encoded = authData != null ? gson.toJson(authData) : gson.toJson(new AuthData());
    return Base64.getEncoder().encodeToString(encoded.getBytes());
  }

  private AuthData decodeAuthData(String encoded64) {
    if (Strings.isNullOrEmpty(encoded64)) {
      return new AuthData();
    }
    byte[] bytes = Base64.getDecoder().decode(encoded64);
    String encoded = new String(bytes);
    // Text of two characters or fewer, such as "{}" from an object with all fields null, yields a
    // fresh AuthData instead of being parsed.
    return encoded.length() > 2 ? gson.fromJson(encoded, AuthData.class) : new AuthData();
  }

  private void saveAuthData() {
    String encoded64 = encodeAuthData();
    settings.setSetting(AUTH_DATA_KEY, encoded64);
  }

  private void restoreAuthData() {
    String encoded64 = settings.getSetting(AUTH_DATA_KEY, null);
    setAuthData(decodeAuthData(encoded64));
  }

}
