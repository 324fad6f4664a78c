// Stand-in for the Solveren IM SDK entry class com.solveren.im.SEIMSdk (a vendor SDK not available here).
// A plain in-memory stand-in: init stores the IM host, login marks the given user as authenticated.
package com.solveren.im;

import android.content.Context;

public class SEIMSdk {

    private static String host;
    private static int port;
    private static String user;

    public static synchronized void init(Context context, String imHost, int imPort) {
        host = imHost;
        port = imPort;
    }

    /** Returns true when the SDK is initialised and a user name is given. */
    public static synchronized boolean login(String userName, String password) {
        if (host == null || userName == null || userName.length() == 0) {
            return false;
        }
        user = userName;
        return true;
    }

    public static synchronized void logout() {
        user = null;
    }

    public static synchronized boolean isAuthenticated() {
        return user != null;
    }
}
