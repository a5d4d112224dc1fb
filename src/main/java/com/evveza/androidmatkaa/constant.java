/*
 * Names shared by code and tests: the preferences file that holds the mobile number, and the
 * server prefix for requests.
 */
package com.evveza.androidmatkaa;

/**
 * App-wide settings: the SharedPreferences file that keeps the user's mobile number, and the
 * base URL of the app's server, which is the session-report stand-in (stubs/) on this machine.
 */
public class constant {
    public static final String prefs = "user_prefs";
    public static final String prefix = "http://localhost:8089/";
}
