package com.valtavio.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Wraps one SharedPreferences file. Every setter uses commit, which writes synchronously, so the
 * value is on disk when the setter returns.
 */
public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "apidValtavio";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // User name (make variable public to access from outside)
    public static final String KEY_NAME = "email";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // token
    public static final String KEY_TOKEN = "token";

    public static final String KEY_UPDATE = "update";

    public static final String KEY_COUNTRY = "country";

    public static final String KEY_IsFirstTime = "IsFirstTime";

    public static final String KEY_NOTOFICATIONS = "notifications";

    public static final String KEY_SERVICE = "service";

    // Constructor
    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * set Update Date
     */

    public void setUpdateDate(String date) {

        editor.putString(KEY_UPDATE, date);
        // commit changes
        editor.commit();
    }


    /**
     * Only ever writes false. getservice reads true until this runs, and no method here sets it
     * back to true.
     */
    public void setService() {
        System.out.println("Services has been false");
        editor.putBoolean(KEY_SERVICE, false);
        // commit changes
        editor.commit();
    }

    public boolean getservice() {
        System.out.println("Services has been true");
        return pref.getBoolean(KEY_SERVICE, true);
    }


    /**
     * set not first time
     */

    public void notFirstTime() {
        editor.putBoolean(KEY_IsFirstTime, false);
        // commit changes
        editor.commit();
    }

    /**
     * get firstTime
     */

    public boolean isFirstTime() {
        return pref.getBoolean(KEY_IsFirstTime, true);
    }

    /**
     * set Notification Enable
     */

    public void setNotificationsEnable() {
        editor.putBoolean(KEY_NOTOFICATIONS, true);
        // commit changes
        editor.commit();
    }

    /**
     * get Notification Enable
     */

    public boolean isNotificationsEnabled() {
        return pref.getBoolean(KEY_NOTOFICATIONS, false);
    }

    /**
     * get Update Date
     */

    public String getUpdateDate() {
        return pref.getString(KEY_UPDATE, null);
    }

    /**
     * Create login session
     */
    public void createLoginSession(String email, String token) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing token in pref

        editor.putString(KEY_TOKEN, token);

        // Storing email in pref
        editor.putString(KEY_NAME, email);

        // commit changes
        editor.commit();
    }

    public void createCountry(String country) {
        editor.putString(KEY_COUNTRY, country);
        // commit changes
        editor.commit();

    }

    public String getCountry() {
        // Returns "" rather than null when no country was saved. Lowercasing uses the device's
        // default locale.
        return pref.getString(KEY_COUNTRY, "").toLowerCase();
    }

    /**
     * Returns the user login status
     */
    public Boolean checkLogin() {
        // Check login status
        return isLoggedIn();
    }


    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // KEY_NAME and KEY_EMAIL are both "email", so the email saved by createLoginSession comes
        // back under KEY_EMAIL. Both values are null before any login.
        HashMap<String, String> user = new HashMap<String, String>();
        // user email

        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        // user token
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        // return user
        return user;
    }

    /**
     * Get stored token
     */
    public String getToken() {
        // Returns null before any login but "" after logoutUser, because logout writes empty
        // strings instead of removing the keys. Callers testing for a token must handle both.
        return pref.getString(KEY_TOKEN, null);
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Storing login value as FALSE
        editor.putBoolean(IS_LOGIN, false);

        // Clearing token in pref

        editor.putString(KEY_TOKEN, "");

        // Clearing email in pref
        editor.putString(KEY_EMAIL, "");

        // commit changes
        editor.commit();
    }

    /**
     * Quick check for login
     */
    // Get Login State
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }
}
