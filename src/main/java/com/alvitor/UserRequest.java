/*
 * Body for POST /v1/users: the sign-in id token, plus an optional push token.
 */
package com.alvitor;

public class UserRequest {
    private String idToken;
    private String fcmToken;

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
