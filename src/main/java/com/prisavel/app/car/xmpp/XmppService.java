/*
 * Chat connection contract: set it up once with a context, then log the current user in or out.
 */
package com.prisavel.app.car.xmpp;

import android.content.Context;

/**
 * The chat connection of the signed-in user.
 */
public interface XmppService {

    void initConfig(Context context);

    /**
     * Logs the current user in to the chat server.
     */
    void login();

    void logout();
}
