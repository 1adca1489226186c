/*
 * Holds a user id, an access token and a mobile id, each set once in the constructor;
 * AccountSource keeps an existing mobile id when it makes new credentials after login.
 */
package com.elbetec.praxis_app.account;

public class UserCredentials {

    private final String userId;
    private final String token;
    private final String mobileId;

    public UserCredentials(String userId, String token, String mobileId) {
        this.userId = userId;
        this.token = token;
        this.mobileId = mobileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobileId() {
        return mobileId;
    }
}
