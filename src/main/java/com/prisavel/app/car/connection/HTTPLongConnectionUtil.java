package com.prisavel.app.car.connection;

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
}
