/*
 * Sends one GET to the base URL plus /long with the URL-encoded adminId, and reads the first line
 * of the reply as a flag. init must have set the base URL before the first wait.
 */
package com.prisavel.app.car.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The long-poll HTTP connection to the CRM.
 */
public class HTTPLongConnectionUtil {

    private static String baseUrl;

    /**
     * Keeps the CRM base URL (may be null) for the connection.
     */
    public static void init(String url) {
        baseUrl = url;
    }

    /**
     * Blocks until the CRM answers: true when the agent has messages waiting (or its session has
     * changed), false when the wait ran out.
     */
    public static boolean waitForMessages(String adminId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/long?adminId=" + URLEncoder.encode(adminId, "UTF-8"))
                .openConnection();
        c.setConnectTimeout(10000);
        // A reply slower than 60 seconds ends in a SocketTimeoutException, which reaches the
        // caller as an IOException.
        c.setReadTimeout(60000);
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        try {
            // Only a first line of exactly "1" gives true. Any other value, or an empty body where
            // readLine returns null, gives false.
            return "1".equals(in.readLine());
        } finally {
            in.close();
        }
    }
}
