/*
 * A single shared instance hands a boolean to AccountInfo.setPref under the key
 * SENT_TOKEN_TO_SERVER, recording whether the push registration token was sent to the server.
 */
package com.elbetec.praxis_app.core.firebase;

import com.elbetec.praxis_app.account.AccountInfo;

/**
 * Keeps the state of the push registration.
 */
public class GcmManager {

    public static final String SENT_TOKEN_TO_SERVER = "sent_token_to_server";
    private static final GcmManager INSTANCE = new GcmManager();

    public static GcmManager getInstance() {
        return INSTANCE;
    }

    public void storeRegistrationIsSentToServer(boolean sent) {
        AccountInfo.getInstance().setPref(SENT_TOKEN_TO_SERVER, sent);
    }
}
